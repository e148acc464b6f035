package com.selrara.fiinote.leftmenu;

import android.view.View;

import com.selrara.fiinote.editor.AttachmentPicker;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteItem;

/**
 * The page font: with one set it goes back to the default; without, a font file is picked
 * (request 0x32, the editor sets it from the result).
 */
final class FontClickListener implements View.OnClickListener {
	FontClickListener(EditorSettingsMenu menu, FiiNote editor) { this.menu = menu; this.editor = editor; }

	final EditorSettingsMenu menu;
	final FiiNote editor;

	@Override
	public final void onClick(View v) {
		if (AppSettings.currentNote.getFontName() != null) {
			NoteItem.setFont(editor, null);
			menu.fontIcon.setSelected(false);
			menu.updateTemplateAndSaveState();
		} else {
			AttachmentPicker.pickFiles(editor, 0x32, "*.ttf;*.otf;*.ttc", true, null, null);
		}
	}
}
