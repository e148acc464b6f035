package com.selrara.fiinote.leftmenu;

import android.view.View;

import com.selrara.fiinote.editor.FiiNote;

/**
 * Drops the page's own changes: its template's settings are applied again.
 */
final class ResetClickListener implements View.OnClickListener {
	ResetClickListener(EditorSettingsMenu menu, FiiNote editor) { this.menu = menu; this.editor = editor; }

	final EditorSettingsMenu menu;
	final FiiNote editor;

	@Override
	public final void onClick(View v) {
		if (!EditorSettingsMenu.applyTemplateAndReload(menu))
			menu.updateControls();
	}
}
