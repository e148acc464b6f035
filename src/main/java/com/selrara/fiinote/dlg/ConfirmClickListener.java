/*
 * OK-button handler for showPartSyncPrompt that only cancels the dialog, leaving the warning
 * setting unchanged.
 */
package com.selrara.fiinote.dlg;

import android.content.DialogInterface;

final class ConfirmClickListener implements DialogInterface.OnClickListener
{
	ConfirmClickListener()
	{
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.cancel();
	}
}
