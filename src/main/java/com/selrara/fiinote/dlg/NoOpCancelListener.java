/*
 * Cancel listener that does nothing, so cancelling in showMarketDialog only closes the dialog.
 */
package com.selrara.fiinote.dlg;

import android.content.DialogInterface;

final class NoOpCancelListener implements DialogInterface.OnCancelListener
{
	NoOpCancelListener()
	{
	}

	@Override
	public final void onCancel(DialogInterface dialog)
	{
	}
}
