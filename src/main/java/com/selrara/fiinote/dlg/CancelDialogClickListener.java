/*
 * Cancel-button handler for showOrderDialog; it cancels the dialog, which has no cancel listener
 * set.
 */
package com.selrara.fiinote.dlg;

import android.content.DialogInterface;

final class CancelDialogClickListener implements DialogInterface.OnClickListener
{
	CancelDialogClickListener()
	{
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.cancel();
	}
}
