/*
 * Cancel listener that ends the given activity. showMessageDialog uses it, so both cancelling that
 * dialog and pressing its OK button finish the activity.
 */
package com.selrara.fiinote.dlg;

import android.app.Activity;
import android.content.DialogInterface;

import com.selrara.fiinote.commonviews.ActivityCallback;
import com.selrara.fiinote.storage.NoteStorage;

final class FinishActivityCancelListener implements DialogInterface.OnCancelListener
{
	final Activity	activity;

	FinishActivityCancelListener(Activity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog)
	{
		// Storage is refreshed and the releaseResources hook runs before finish() is called.
		NoteStorage.refresh();
		// releaseResources runs only when the activity implements ActivityCallback; any other
		// activity just finishes.
		if (activity instanceof ActivityCallback)
			((ActivityCallback) activity).releaseResources();
		activity.finish();
	}
}
