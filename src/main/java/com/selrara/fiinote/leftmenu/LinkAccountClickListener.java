package com.selrara.fiinote.leftmenu;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import com.selrara.fiinote.dlg.DialogHost;

/**
 * Signs in to the cloud account (DialogHost dialog 2); once the dialog closes the settings show
 * the account as it now is.
 */
final class LinkAccountClickListener implements View.OnClickListener, DialogInterface.OnDismissListener {
	final SettingsMenu menu;
	final Activity activity;

	LinkAccountClickListener(SettingsMenu menu, Activity activity) {
		this.menu = menu;
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		DialogHost.show(activity, 2);
		DialogHost.active.dialog.setOnDismissListener(this);
	}

	@Override
	public final void onDismiss(DialogInterface dialog) {
		new SettingsMenu(activity, menu.wideLayout, menu.stylusEnabled);
	}
}
