/*
 * Applies the grid type chosen in the settings spinner: the zero-based position becomes grid type
 * position+1, so the first entry is type 1. The editor view is then redrawn, and the template
 * label and save controls are refreshed to show the change.
 */
package com.selrara.fiinote.leftmenu;

import android.view.View;
import android.widget.AdapterView;

import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.editor.FiiNoteBase;
import com.selrara.fiinote.storage.NoteItem;

final class GridTypeSelectListener implements AdapterView.OnItemSelectedListener {
	GridTypeSelectListener(EditorSettingsMenu menu, FiiNote editor) { this.menu = menu; this.editor = editor;	}
	
	final EditorSettingsMenu menu;
	final FiiNote editor;
	
	@Override
	public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		NoteItem.setGridType((FiiNoteBase) editor, position+1);
		editor.editor.redraw();
		menu.updateTemplateAndSaveState();
	}
	
	@Override
	public final void onNothingSelected(AdapterView<?> parent) { }
}
