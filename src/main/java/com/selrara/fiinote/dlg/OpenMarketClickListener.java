/*
 * Cancels the dialog, then opens the market page for one package, or a publisher search when pkg
 * is null. A failure to start the activity is swallowed.
 */
package com.selrara.fiinote.dlg;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class OpenMarketClickListener implements DialogInterface.OnClickListener
{
	final String	pkg;
	final Context	context;

	OpenMarketClickListener(String pkg, Context context)
	{
		this.pkg = pkg;
		this.context = context;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.cancel();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pkg == null ? "market://search?q=pub:samplepublisher" : "market://details?id=" + pkg));
		try
		{
			context.startActivity(intent);
		}
		catch (Exception e)
		{
		}
	}
}
