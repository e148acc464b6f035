package com.selrara.fiinote.leftmenu;

import com.selrara.fiinote.R;
import com.selrara.fiinote.storage.NoteItem;

/**
 * After a template was applied the page is opened again, and the page panel rebuilt while shown.
 */
final class ReloadAfterSaveCallback implements Runnable {
	ReloadAfterSaveCallback(EditorSettingsMenu menu) { this.menu = menu; }

	final EditorSettingsMenu menu;

	@Override
	public final void run() {
		if (!NoteItem.tryOpen(menu.editor, null, true) && menu.editor.pageScrollFrame.getLayoutId() == R.layout.nest_menu_skin_layout)
			new EditorSettingsMenu(menu.editor);
	}
}
