/*
 * Calls AppSettings.setPartSyncIgnore, then cancels the dialog; showPartSyncPrompt switches to a
 * toast once the loaded settings report partSyncIgnore.
 */
package com.selrara.fiinote.dlg;

import android.content.DialogInterface;

import com.selrara.fiinote.storage.AppSettings;

final class DisableWarningClickListener implements DialogInterface.OnClickListener
{
	DisableWarningClickListener()
	{
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		AppSettings.setPartSyncIgnore();
		dialog.cancel();
	}
}
