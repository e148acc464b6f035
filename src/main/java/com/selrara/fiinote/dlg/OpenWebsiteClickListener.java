/*
 * Cancels the dialog, then opens a website page named by idx, with the current time in
 * milliseconds as the query. A failed launch is swallowed.
 */
package com.selrara.fiinote.dlg;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class OpenWebsiteClickListener implements DialogInterface.OnClickListener
{
	final String	idx;
	final Context	context;

	OpenWebsiteClickListener(String url, Context context)
	{
		idx = url;
		this.context = context;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.cancel();
		// Example: idx "rec" at time 12345 appends "rec?12345" to the base address, so each launch
		// yields a different URL.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.notes-vendor.example/" + idx + "?" + System.currentTimeMillis()));
		try
		{
			context.startActivity(intent);
		}
		catch (Exception e)
		{
		}
	}
}
