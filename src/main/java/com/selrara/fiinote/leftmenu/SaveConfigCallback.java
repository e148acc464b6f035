package com.selrara.fiinote.leftmenu;

import android.view.View;
import android.widget.EditText;

import com.selrara.fiinote.R;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.DataManager;
import com.selrara.fiinote.storage.NoteConfig;

/**
 * The settings were saved as a template under a name: the page now uses that template, which
 * becomes the folder default, as asked.
 */
final class SaveConfigCallback implements View.OnClickListener {
	SaveConfigCallback(EditorSettingsMenu menu) { this.menu = menu; }

	final EditorSettingsMenu menu;

	@Override
	public final void onClick(View v) {
		// the newest template of that name is the one just saved (keys are save times)
		String name = ((EditText) v.findViewById(R.id.editValue)).getText().toString().trim();
		NoteConfig saved = null;
		for (NoteConfig c : DataManager.getInstance().getTemplates())
			if (name.equals(c.title) && (saved == null || c.name.compareTo(saved.name) > 0))
				saved = c;
		if (saved != null) {
			AppSettings.currentNote.template = saved.name;
			AppSettings.currentNote.save(menu.editor, false, true, true);
		}
		menu.updateTemplateAndSaveState();
		if (menu.ownTemplate && !menu.saveDefaultIcon.isSelected())
			EditorSettingsMenu.toggleSaveAsDefault(menu);
	}
}
