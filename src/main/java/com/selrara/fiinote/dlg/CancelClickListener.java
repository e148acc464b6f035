/*
 * Negative-button handler for showConfirmDialog that cancels the dialog, so its cancel listener
 * runs.
 */
package com.selrara.fiinote.dlg;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener
{
	CancelClickListener()
	{
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.cancel();
	}
}
