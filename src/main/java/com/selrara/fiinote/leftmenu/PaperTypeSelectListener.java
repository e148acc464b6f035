package com.selrara.fiinote.leftmenu;

import android.view.View;
import android.widget.AdapterView;

import com.selrara.fiinote.dlg.TemplateDialog;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteItem;

final class PaperTypeSelectListener implements AdapterView.OnItemSelectedListener {
	PaperTypeSelectListener(EditorSettingsMenu menu, FiiNote editor) { this.menu = menu; this.editor = editor; }
	
	final EditorSettingsMenu menu;
	final FiiNote editor;
	@Override
	public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Skips selections in the single-entry default state, where position 0 means "default" and
		// not a doc type.
		if (AppSettings.currentNote==null || AppSettings.currentNote.defaultDocType)
			return;
		// the entry updateControls shows for the page is no choice (else each rebuild reloads the page again)
		if (position == (AppSettings.currentNote.calcColumns>0?1:(AppSettings.currentNote.isListDoc()?2:0)))
			return;
		// List entry: sets doc type 2 (a list), then checks isListDoc. If the note is not a list, the
		// template dialog opens with a preview in which newlines are shown as icons.
		if (position==2) {
			NoteItem.setDocType(editor, 2);
			if (AppSettings.currentNote.isListDoc())
				menu.updateTemplateAndSaveState();
			else {
				TemplateDialog.show(editor, EditorSettingsMenu.listPreview(menu, AppSettings.currentNote.getPreviewText()));
			}
		} else if (position==1) {
			NoteItem oldItem = AppSettings.currentNote;
			NoteItem.setDocType(editor, 1);
			// When applyTemplateAndReload did not apply and reload, only the label and save
			// controls are refreshed.
			if (!EditorSettingsMenu.applyTemplateAndReload(menu))
				menu.updateTemplateAndSaveState();
		} else {
			NoteItem oldItem = AppSettings.currentNote;
			NoteItem.setDocType(editor, 0);
			if (!EditorSettingsMenu.applyTemplateAndReload(menu))
				menu.updateTemplateAndSaveState();
		}
	}

	@Override
	public final void onNothingSelected(AdapterView<?> parent) { }
}
