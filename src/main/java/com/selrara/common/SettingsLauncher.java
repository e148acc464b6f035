/*
 * Opens this app's details page in the system settings, and ignores any exception from starting
 * it.
 */
package com.selrara.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Opens the system settings page of this app.
 */
public final class SettingsLauncher {
	private SettingsLauncher() {
	}

	public static void open(Activity activity) {
		// The package uri, built from this app's package name, selects which app's details page
		// opens.
		Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
		try {
			activity.startActivity(i);
		} catch (Exception e) {
		}
	}
}
