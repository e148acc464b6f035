package com.selrara.fiinote.leftmenu;

import android.view.View;

import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.NoteItem;

/**
 * Unlimited canvas (canvas mode 0) on or off: flips the icon and keeps it in the page settings.
 */
final class UnlimitCanvasClickListener implements View.OnClickListener {
	UnlimitCanvasClickListener(EditorSettingsMenu menu, FiiNote editor) { this.menu = menu; this.editor = editor; }

	final EditorSettingsMenu menu;
	final FiiNote editor;

	@Override
	public final void onClick(View v) {
		boolean on = !menu.unlimitCanvasIcon.isSelected();
		menu.unlimitCanvasIcon.setSelected(on);
		NoteItem.setCanvasMode(editor, on ? 0 : 1);
		editor.editor.invalidate();
		menu.updateTemplateAndSaveState();
	}
}
