/*
 * Flips the check view, writes its new state to the setting chosen by option, then invalidates the
 * editor so the editor is redrawn.
 */
package com.selrara.fiinote.leftmenu;

import android.view.View;

import com.selrara.fiinote.storage.AppSettings;

/**
 * Flips one option of the handwriting panel, keeps it and redraws the editor.
 */
final class HandwriteToggleListener implements View.OnClickListener {
	final NestMenu owner;
	final int option;
	final View check;

	HandwriteToggleListener(NestMenu owner, int option, View check) {
		this.owner = owner;
		this.option = option;
		this.check = check;
	}

	@Override
	public final void onClick(View v) {
		// The new value comes from the check view after the flip, not from the stored setting.
		check.setSelected(!check.isSelected());
		boolean on = check.isSelected();
		switch (option) {
		case 0:
			// Handwrite mode is stored as an int: 1 when checked, 0 when not.
			AppSettings.setHandwriteMode(on ? 1 : 0);
			break;
		case 1:
			AppSettings.setHandwriteFirst(on);
			break;
		case 2:
			AppSettings.setAutoWriteAreaBg(on);
			break;
		// Any option above 2 sets left-hand mode.
		default:
			AppSettings.setLeftHand(on);
			break;
		}
		owner.note.editor.invalidate();
	}
}
