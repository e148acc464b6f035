/*
 * Toggles line numbers for the open page. The icon's flipped selected state is the new value: it
 * goes into the page settings, the editor is invalidated, and the template state is saved.
 */
package com.selrara.fiinote.leftmenu;

import android.view.View;

import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.NoteItem;

/**
 * Line numbers: flips the icon and keeps it in the page settings.
 */
final class LineNumberClickListener implements View.OnClickListener {
	LineNumberClickListener(EditorSettingsMenu menu, FiiNote editor) { this.menu = menu; this.editor = editor; }

	final EditorSettingsMenu menu;
	final FiiNote editor;

	@Override
	public final void onClick(View v) {
		boolean on = !menu.lineNumberIcon.isSelected();
		menu.lineNumberIcon.setSelected(on);
		NoteItem.setLineNumbers(editor, on);
		editor.editor.invalidate();
		menu.updateTemplateAndSaveState();
	}
}
