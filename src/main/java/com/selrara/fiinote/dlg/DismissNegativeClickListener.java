/*
 * Cancel-button handler for showInstallPrompt; cancelling fires FinishShareInCancelListener, so a
 * ShareIn activity also finishes.
 */
package com.selrara.fiinote.dlg;

import android.content.DialogInterface;

final class DismissNegativeClickListener implements DialogInterface.OnClickListener
{
	DismissNegativeClickListener()
	{
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.cancel();
	}
}
