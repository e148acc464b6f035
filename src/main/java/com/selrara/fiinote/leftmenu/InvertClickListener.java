/*
 * Flips the invert icon, stores the new state on the page, shows and redraws the page, and saves
 * the panel state.
 */
package com.selrara.fiinote.leftmenu;

import android.view.View;

import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.NoteItem;

/**
 * Inverted page colours: flips the icon and keeps it in the page settings.
 */
final class InvertClickListener implements View.OnClickListener {
	InvertClickListener(EditorSettingsMenu menu, FiiNote editor) { this.menu = menu; this.editor = editor; }

	final EditorSettingsMenu menu;
	final FiiNote editor;

	@Override
	public final void onClick(View v) {
		// The icon's selected state holds the current value, and the new value is its opposite.
		boolean on = !menu.invertIcon.isSelected();
		menu.invertIcon.setSelected(on);
		NoteItem.setInverted(editor, on);
		editor.showSelectedNote();
		editor.editor.redraw();
		menu.updateTemplateAndSaveState();
	}
}
