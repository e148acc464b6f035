package com.selrara.fiinote.leftmenu;

import android.view.View;

import com.selrara.fiinote.editor.AttachmentPicker;
import com.selrara.fiinote.editor.FiiNote;

/**
 * Picks the page's background picture (request 0x31, the editor sets it from the result).
 */
final class BgImageClickListener implements View.OnClickListener {
	BgImageClickListener(EditorSettingsMenu menu, FiiNote editor) { this.menu = menu; this.editor = editor; }

	final EditorSettingsMenu menu;
	final FiiNote editor;

	@Override
	public final void onClick(View v) {
		AttachmentPicker.pickFiles(editor, 0x31, "*.jpg;*.png;*.gif;*.bmp", true, null, null);
	}
}
