/*
 * Cancels the dialog, then opens a market search by publisher through an ACTION_VIEW intent. If
 * starting the activity throws, for instance because no app handles the intent, the exception is
 * swallowed and nothing opens.
 */
package com.selrara.fiinote.dlg;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class EnterMarketClickListener implements DialogInterface.OnClickListener
{
	final Context	context;

	EnterMarketClickListener(Context context)
	{
		this.context = context;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.cancel();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:samplepublisher"));
		try
		{
			context.startActivity(intent);
		}
		catch (Exception e)
		{
		}
	}
}
