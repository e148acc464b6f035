/*
 * Confirms sign-out: it signs out of CloudAccount, then builds a new SettingsMenu with the parent
 * menu's wide-layout and stylus flags, so the settings show the signed-out state.
 */
package com.selrara.fiinote.leftmenu;

import android.content.DialogInterface;

import com.selrara.fiinote.storage.cloud.CloudAccount;

/**
 * Signs out and shows the settings again without the account.
 */
final class SignOutConfirmListener implements DialogInterface.OnClickListener {
	final UnlinkAccountClickListener parent;

	SignOutConfirmListener(UnlinkAccountClickListener parent) {
		this.parent = parent;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		CloudAccount.signOut();
		new SettingsMenu(parent.activity, parent.menu.wideLayout, parent.menu.stylusEnabled);
	}
}
