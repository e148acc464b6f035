package com.selrara.fiinote.leftmenu;

import android.app.Activity;
import android.view.View;

import com.selrara.fiinote.dlg.DialogHost;

/**
 * The signed-in user row opens the account dialog (DialogHost dialog 3); an account on a private
 * server or not yet verified opens the sign-in dialog instead. Once it closes the settings show the
 * account as it now is.
 */
final class UserAccountClickListener implements View.OnClickListener {
	final SettingsMenu menu;
	final Activity activity;
	final String privateServer;
	final boolean verified;

	UserAccountClickListener(SettingsMenu menu, Activity activity, String privateServer, boolean verified) {
		this.menu = menu;
		this.activity = activity;
		this.privateServer = privateServer;
		this.verified = verified;
	}

	@Override
	public final void onClick(View v) {
		DialogHost.show(activity, privateServer == null && verified ? 3 : 2);
		DialogHost.active.dialog.setOnDismissListener(new LinkAccountClickListener(menu, activity));
	}
}
