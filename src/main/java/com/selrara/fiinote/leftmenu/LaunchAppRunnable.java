/*
 * Builds an intent for the item's app and starts it in a new task. It shows a not-found toast when
 * no intent can be made or when starting fails.
 */
package com.selrara.fiinote.leftmenu;

import android.content.ComponentName;
import android.content.Intent;
import android.widget.Toast;

import com.selrara.fiinote.R;

/**
 * Starts the app of a quick-launch button.
 */
final class LaunchAppRunnable implements Runnable {
	final QuickLaunchPanel panel;
	final LaunchItem item;

	LaunchAppRunnable(QuickLaunchPanel panel, LaunchItem item) {
		this.panel = panel;
		this.item = item;
	}

	@Override
	public final void run() {
		Intent intent;
		// With a class name, the exact launcher activity is targeted; otherwise the package
		// manager supplies the package's launch intent.
		if (item.className != null) {
			intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setComponent(new ComponentName(item.packageName, item.className));
		} else {
			intent = panel.activity.getPackageManager().getLaunchIntentForPackage(item.packageName);
		}
		// getLaunchIntentForPackage returns null for a package with no launch activity, for
		// example one uninstalled after it was added.
		if (intent == null) {
			Toast.makeText(panel.activity, R.string.prompt_app_not_found, Toast.LENGTH_SHORT).show();
			return;
		}
		// NEW_TASK starts the app in its own task rather than on top of this one.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// A missing component throws ActivityNotFoundException, which the catch reports with the
		// same toast.
		try {
			panel.activity.startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(panel.activity, R.string.prompt_app_not_found, Toast.LENGTH_SHORT).show();
		}
	}
}
