/*
 * Cancel-button handler for showMarketDialog; cancelling reaches its NoOpCancelListener, so the
 * dialog just closes.
 */
package com.selrara.fiinote.dlg;

import android.content.DialogInterface;

final class CloseClickListener implements DialogInterface.OnClickListener
{
	CloseClickListener()
	{
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.cancel();
	}
}
