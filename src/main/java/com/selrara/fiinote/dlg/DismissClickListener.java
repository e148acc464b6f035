/*
 * Cancel-button handler for showRelatedAppsDialog; cancelling fires FinishOnCancelListener, which
 * finishes the hosting activity.
 */
package com.selrara.fiinote.dlg;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener
{
	DismissClickListener()
	{
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.cancel();
	}
}
