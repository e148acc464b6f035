/*
 * Clicking asks for confirmation in a dialog whose confirm button is labelled unlink; the answer
 * goes to a SignOutConfirmListener built around this listener, which carries the settings menu and
 * activity.
 */
package com.selrara.fiinote.leftmenu;

import android.app.Activity;
import android.view.View;

import com.selrara.fiinote.R;
import com.selrara.fiinote.dlg.DialogHelper;

/**
 * Signs out of the cloud account after asking.
 */
final class UnlinkAccountClickListener implements View.OnClickListener {
	final SettingsMenu menu;
	final Activity activity;

	UnlinkAccountClickListener(SettingsMenu menu, Activity activity) {
		this.menu = menu;
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		DialogHelper.showConfirmDialog(activity, R.string.prompt, activity.getString(R.string.prompt_unlink), R.string.unlink, new SignOutConfirmListener(this));
	}
}
