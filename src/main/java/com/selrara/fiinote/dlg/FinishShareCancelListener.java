/*
 * Finishes the context on cancel only when it is a ShareIn or Send2PC activity; for any other
 * context, cancelling just closes the dialog.
 */
package com.selrara.fiinote.dlg;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.selrara.fiinote.editor.Send2PC;
import com.selrara.fiinote.editor.ShareIn;

final class FinishShareCancelListener implements DialogInterface.OnCancelListener
{
	final Context	context;

	FinishShareCancelListener(Context context)
	{
		this.context = context;
	}

	@Override
	public final void onCancel(DialogInterface dialog)
	{
		if (context instanceof ShareIn || context instanceof Send2PC)
			((Activity) context).finish();
	}
}
