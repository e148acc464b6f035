/*
 * Opens either the website or a market publisher search, then cancels the dialog; the context must
 * be an Activity for the cast. Because cancel runs after startActivity, showRelatedAppsDialog's
 * FinishOnCancelListener finishes the activity only after the launch attempt. Launch failures are
 * swallowed.
 */
package com.selrara.fiinote.dlg;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class OpenStoreClickListener implements DialogInterface.OnClickListener
{
	final boolean	openWebsite;
	final Context	context;

	OpenStoreClickListener(boolean openWebsite, Context context)
	{
		this.openWebsite = openWebsite;
		this.context = context;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		// openWebsite carries the zh-CN locale flag computed in showRelatedAppsDialog.
		if (openWebsite)
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.notes-vendor.example"));
			try
			{
				((Activity) context).startActivity(intent);
			}
			catch (Exception e)
			{
			}
		}
		else
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:samplepublisher"));
			try
			{
				((Activity) context).startActivity(intent);
			}
			catch (Exception e)
			{
			}
		}
		dialog.cancel();
	}
}
