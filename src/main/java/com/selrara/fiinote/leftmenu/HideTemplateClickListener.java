package com.selrara.fiinote.leftmenu;

import android.view.View;

import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.NoteItem;

/**
 * Hides the template drawing of the page: flips the icon and keeps it in the page settings.
 */
final class HideTemplateClickListener implements View.OnClickListener {
	HideTemplateClickListener(EditorSettingsMenu menu, FiiNote editor) { this.menu = menu; this.editor = editor; }

	final EditorSettingsMenu menu;
	final FiiNote editor;

	@Override
	public final void onClick(View v) {
		boolean on = !menu.hideTemplateIcon.isSelected();
		menu.hideTemplateIcon.setSelected(on);
		NoteItem.setHideTemplate(editor, on);
		editor.editor.invalidate();
		menu.updateTemplateAndSaveState();
	}
}
