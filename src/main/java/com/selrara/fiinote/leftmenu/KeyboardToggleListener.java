/*
 * Flips the check view and writes its new state to the keyboard option chosen by option; codes 0
 * to 4 each name one setter.
 */
package com.selrara.fiinote.leftmenu;

import android.view.View;

import com.selrara.fiinote.storage.AppSettings;

/**
 * Flips one option of the keyboard panel and keeps it.
 */
final class KeyboardToggleListener implements View.OnClickListener {
	final SettingsPanelBinder owner;
	final int option;
	final View check;

	KeyboardToggleListener(SettingsPanelBinder owner, int option, View check) {
		this.owner = owner;
		this.option = option;
		this.check = check;
	}

	@Override
	public final void onClick(View v) {
		// The value is taken from the check view after flipping it, so the view and the setting
		// stay in step.
		check.setSelected(!check.isSelected());
		boolean on = check.isSelected();
		switch (option) {
		case 0:
			AppSettings.setAutoBullet(on);
			break;
		case 1:
			AppSettings.setAutoBreak(on);
			break;
		case 2:
			AppSettings.setAutoTag(on);
			break;
		case 3:
			AppSettings.setAutoNow(on);
			break;
		case 4:
			AppSettings.setPasteKeepFormat(on);
			break;
		// Any option above 4 sets the no-suggestion option.
		default:
			AppSettings.setNoSuggestion(on);
			break;
		}
	}
}
