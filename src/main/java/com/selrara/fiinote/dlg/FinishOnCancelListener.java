/*
 * Finishes the context when the dialog is cancelled. The context must be an Activity, or the cast
 * throws ClassCastException. showRelatedAppsDialog uses it.
 */
package com.selrara.fiinote.dlg;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

final class FinishOnCancelListener implements DialogInterface.OnCancelListener
{
	final Context	context;

	FinishOnCancelListener(Context context)
	{
		this.context = context;
	}

	@Override
	public final void onCancel(DialogInterface dialog)
	{
		((Activity) context).finish();
	}
}
