/*
 * Opens the QuickLaunchPanel template panel for the editor, with SettingsMenu.pageSettingsAction
 * passed as its action.
 */
package com.selrara.fiinote.leftmenu;

import android.view.View;

import com.selrara.fiinote.editor.FiiNote;

/**
 * More page settings: the template panel.
 */
final class MoreClickListener implements View.OnClickListener {
	MoreClickListener(EditorSettingsMenu menu, FiiNote editor) { this.menu = menu; this.editor = editor; }

	final EditorSettingsMenu menu;
	final FiiNote editor;

	@Override
	public final void onClick(View v) {
		QuickLaunchPanel.openTemplateMenu(editor, SettingsMenu.pageSettingsAction);
	}
}
