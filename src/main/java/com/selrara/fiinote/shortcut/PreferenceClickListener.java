/*
 * Dialog button handler that opens the system's app details screen for this app.
 */
package com.selrara.fiinote.shortcut;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Opens the app's system settings, where the launcher-shortcut permission is given.
 */
final class PreferenceClickListener implements DialogInterface.OnClickListener {
	final Context context;

	PreferenceClickListener(Context context) {
		this.context = context;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The package: URI carries this app's own package name, so the details page shown is this
		// app's.
		Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()));
		// The held Context need not be an Activity, and starting an activity from a non-activity
		// context needs FLAG_ACTIVITY_NEW_TASK.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}
}
