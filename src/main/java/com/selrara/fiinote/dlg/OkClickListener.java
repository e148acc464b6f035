/*
 * Single-button handler for showTitledMessage that cancels the dialog, which has no cancel
 * listener.
 */
package com.selrara.fiinote.dlg;

import android.content.DialogInterface;

final class OkClickListener implements DialogInterface.OnClickListener
{
	OkClickListener()
	{
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.cancel();
	}
}
