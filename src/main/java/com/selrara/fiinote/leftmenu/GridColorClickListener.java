/*
 * Opens the shared colour picker for the note's grid colour, passing mode 11, the colour resolved
 * from the note's theme colours, full alpha 0xFF and a ColorPickCallback built around this
 * listener.
 */
package com.selrara.fiinote.leftmenu;

import android.view.View;

import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.ThemeColors;

final class GridColorClickListener implements View.OnClickListener {
	GridColorClickListener(EditorSettingsMenu menu, FiiNote editor) { this.menu = menu; this.editor = editor; }

	final EditorSettingsMenu menu;
	final FiiNote editor;
	
	@Override
	public final void onClick(View v) {		
		menu.showColorPicker(11, AppSettings.currentNote.resolveColor(ThemeColors.GRID_COLOR), 0xFF, new ColorPickCallback(this));
	}
}
