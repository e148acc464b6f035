package com.selrara.fiinote.leftmenu;

import android.view.View;

/**
 * The settings were saved under a name: they become the folder default, as asked.
 */
final class SaveConfigCallback implements View.OnClickListener {
	SaveConfigCallback(EditorSettingsMenu menu) { this.menu = menu; }

	final EditorSettingsMenu menu;

	@Override
	public final void onClick(View v) {
		menu.updateControls();
		if (menu.ownTemplate && !menu.saveDefaultIcon.isSelected())
			EditorSettingsMenu.toggleSaveAsDefault(menu);
	}
}
