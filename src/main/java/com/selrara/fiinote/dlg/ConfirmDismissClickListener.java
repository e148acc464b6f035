/*
 * Single-button handler for showTextMessage; it cancels the dialog, which has no cancel listener.
 */
package com.selrara.fiinote.dlg;

import android.content.DialogInterface;

final class ConfirmDismissClickListener implements DialogInterface.OnClickListener
{
	ConfirmDismissClickListener()
	{
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.cancel();
	}
}
