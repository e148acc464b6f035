package com.selrara.fiinote.leftmenu;

import android.view.View;

/**
 * Makes the page's settings the folder's default, or stops them being it.
 */
final class SaveDefaultClickListener implements View.OnClickListener {
	SaveDefaultClickListener(EditorSettingsMenu menu) { this.menu = menu; }

	final EditorSettingsMenu menu;

	@Override
	public final void onClick(View v) {
		EditorSettingsMenu.toggleSaveAsDefault(menu);
	}
}
