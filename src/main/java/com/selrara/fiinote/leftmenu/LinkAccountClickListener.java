package com.selrara.fiinote.leftmenu;

import android.app.Activity;
import android.view.View;

import com.selrara.fiinote.dlg.DialogHost;

/**
 * Signs in to the cloud account (DialogHost dialog 2).
 */
final class LinkAccountClickListener implements View.OnClickListener {
	final SettingsMenu menu;
	final Activity activity;

	LinkAccountClickListener(SettingsMenu menu, Activity activity) {
		this.menu = menu;
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		DialogHost.show(activity, 2);
	}
}
