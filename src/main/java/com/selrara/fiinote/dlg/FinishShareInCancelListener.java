/*
 * Cancel listener for showInstallPrompt that finishes the context only when it is a ShareIn
 * activity; other contexts keep running.
 */
package com.selrara.fiinote.dlg;

import android.content.Context;
import android.content.DialogInterface;

import com.selrara.fiinote.editor.ShareIn;

final class FinishShareInCancelListener implements DialogInterface.OnCancelListener
{
	final Context	context;

	FinishShareInCancelListener(Context context)
	{
		this.context = context;
	}

	@Override
	public final void onCancel(DialogInterface dialog)
	{
		if (context instanceof ShareIn)
			((ShareIn) context).finish();
	}
}
