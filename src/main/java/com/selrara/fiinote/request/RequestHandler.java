package com.selrara.fiinote.request;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;

/**
 * Asks, when a screen starts, for the runtime permissions the notes need and that are not granted
 * yet; the answer arrives in the screen's onRequestPermissionsResult.
 */
public final class RequestHandler {
	public static final int REQUEST_PERMISSIONS = 1;

	final Activity activity;

	public RequestHandler(Activity activity) {
		this.activity = activity;
	}

	public final void start() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return;
		ArrayList<String> missing = new ArrayList<String>();
		String[] wanted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
				? new String[]{Manifest.permission.POST_NOTIFICATIONS}
				: new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
		for (String p : wanted) {
			if (activity.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED)
				missing.add(p);
		}
		if (!missing.isEmpty())
			activity.requestPermissions(missing.toArray(new String[missing.size()]), REQUEST_PERMISSIONS);
	}
}
