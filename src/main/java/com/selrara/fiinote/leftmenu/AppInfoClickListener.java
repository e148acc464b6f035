package com.selrara.fiinote.leftmenu;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.editor.UpgradeBanner;

/**
 * The app info and new-version rows: the editor asks the server for an update, other screens open
 * the app's market page.
 */
final class AppInfoClickListener implements View.OnClickListener {
	final SettingsMenu menu;
	final Activity activity;

	AppInfoClickListener(SettingsMenu menu, Activity activity) {
		this.menu = menu;
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		if (activity instanceof FiiNote) {
			new UpgradeBanner((FiiNote) activity).checkUpgrade();
			return;
		}
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
		} catch (Exception e) {
		}
	}
}
