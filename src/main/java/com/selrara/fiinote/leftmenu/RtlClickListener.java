/*
 * Toggles right-to-left text for the page. The icon's flipped state is stored in the page settings
 * and applied to both the main editor and the table edit box, so the two agree. The template state
 * is then saved.
 */
package com.selrara.fiinote.leftmenu;

import android.view.View;

import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.NoteItem;

/**
 * Right-to-left page: flips the icon and keeps it in the page settings.
 */
final class RtlClickListener implements View.OnClickListener {
	RtlClickListener(EditorSettingsMenu menu, FiiNote editor) { this.menu = menu; this.editor = editor; }

	final EditorSettingsMenu menu;
	final FiiNote editor;

	@Override
	public final void onClick(View v) {
		boolean on = !menu.rtlIcon.isSelected();
		menu.rtlIcon.setSelected(on);
		NoteItem.setRtl(editor, on);
		editor.editor.setRTL(on);
		editor.editor.tableEditor.editBox.setRTL(on);
		menu.updateTemplateAndSaveState();
	}
}
