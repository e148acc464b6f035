/*
 * Positive-button handler for showOrderDialog that calls PayBarController.show with the stored
 * activity and false. It does not cancel or dismiss the dialog itself.
 */
package com.selrara.fiinote.dlg;

import android.app.Activity;
import android.content.DialogInterface;

import com.selrara.fiinote.editor.PayBarController;

final class OrderClickListener implements DialogInterface.OnClickListener
{
	final Activity	activity;

	OrderClickListener(Activity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		PayBarController.show(activity, false);
	}
}
