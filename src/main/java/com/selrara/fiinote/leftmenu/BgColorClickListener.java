package com.selrara.fiinote.leftmenu;

import android.view.View;

import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.AppSettings;

/**
 * Opens the picker in mode 12 with the page's background colour; ColorPickCallback applies it.
 */
final class BgColorClickListener implements View.OnClickListener {
	BgColorClickListener(EditorSettingsMenu menu, FiiNote editor) { this.menu = menu; this.editor = editor; }

	final EditorSettingsMenu menu;
	final FiiNote editor;

	@Override
	public final void onClick(View v) {
		menu.showColorPicker(12, AppSettings.currentNote.getBackgroundColor(), 0xFF, new ColorPickCallback(menu, editor, -1));
	}
}
