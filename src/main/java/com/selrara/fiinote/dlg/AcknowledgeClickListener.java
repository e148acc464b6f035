/*
 * Click handler that cancels its dialog, which also fires that dialog's cancel listener.
 */
package com.selrara.fiinote.dlg;

import android.content.DialogInterface;

final class AcknowledgeClickListener implements DialogInterface.OnClickListener
{
	AcknowledgeClickListener()
	{
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.cancel();
	}
}
