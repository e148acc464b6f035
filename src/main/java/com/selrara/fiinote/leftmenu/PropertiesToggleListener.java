/*
 * Expands the settings panel: a click on the property summary hides that summary text and makes
 * the full set_properties view visible. Nothing here collapses it again or changes the note.
 */
package com.selrara.fiinote.leftmenu;

import android.view.View;
import android.widget.TextView;

import com.selrara.fiinote.R;
import com.selrara.fiinote.editor.FiiNote;

final class PropertiesToggleListener implements View.OnClickListener {
	PropertiesToggleListener(EditorSettingsMenu menu, TextView txt, FiiNote editor) { this.menu = menu; this.txt = txt; this.editor = editor; }

	final EditorSettingsMenu menu;
	final TextView txt;
	final FiiNote editor;
	
	@Override
	public final void onClick(View v) {
		txt.setVisibility(View.GONE);
		editor.findViewById(R.id.set_properties).setVisibility(View.VISIBLE);
	}
}
