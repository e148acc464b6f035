package com.selrara.fiinote.leftmenu;

import android.widget.Spinner;
import android.widget.TextView;

import com.selrara.fiinote.R;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.layout.SelectableArrayAdapter;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteConfig;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.DataManager;

/**
 * Binds the template panel (nest_menu_template_layout): the template spinner, whose last entry
 * opens the market, and the apply, open, save-as, rename, remove, reload, clear-all, insert-file
 * and panel buttons.
 */
public final class TemplateMenu {
	final FiiNote note;
	NoteConfig[] templates;
	Spinner templateSpinner;

	public TemplateMenu(FiiNote note) {
		this.note = note;
		templateSpinner = (Spinner) note.findViewById(R.id.template_spinner);
		fillSpinner();
		templateSpinner.setOnItemSelectedListener(new TemplateSpinnerSelectionListener(this, note));
		note.findViewById(R.id.template_apply).setOnClickListener(new ApplyTemplateClickListener(this, note));
		note.findViewById(R.id.template_open).setOnClickListener(new OpenTemplateClickListener(this, note));
		note.findViewById(R.id.template_save).setOnClickListener(new SaveAsTemplateClickListener(this, note));
		note.findViewById(R.id.template_rename).setOnClickListener(new RenameTemplateClickListener(this, note));
		note.findViewById(R.id.template_remove).setOnClickListener(new RemoveTemplateClickListener(this, note));
		note.findViewById(R.id.template_refresh).setOnClickListener(new TemplateRefreshClickListener(this));
		note.findViewById(R.id.template_clear).setOnClickListener(new TemplateMenuHost(note));
		note.findViewById(R.id.template_insert_file).setOnClickListener(new InsertFileClickListener(this, note));
		note.findViewById(R.id.template_panel).setOnClickListener(new OpenPanelClickListener(this, note));
		onTemplateChosen();
	}

	// the templates, then one entry for the market
	private void fillSpinner() {
		templates = DataManager.getInstance().getTemplates();
		CharSequence[] titles = new CharSequence[templates.length + 1];
		int current = templates.length;
		NoteConfig used = AppSettings.currentNote == null ? null
				: NoteStorage.storeFor(AppSettings.currentNote.folder).getConfig(NoteStorage.pathTail(AppSettings.currentNote.folder));
		for (int i = 0; i < templates.length; i++) {
			titles[i] = templates[i].getTitle(note);
			if (templates[i] == used)
				current = i;
		}
		titles[templates.length] = note.getString(R.string.template_market);
		templateSpinner.setAdapter(new SelectableArrayAdapter<CharSequence>(note, R.layout.spinner_list_item, android.R.id.text1, titles));
		templateSpinner.setSelection(current == templates.length && templates.length > 0 ? 0 : current, false);
	}

	/** Enables the buttons that need a real template and shows which one the page uses. */
	final void onTemplateChosen() {
		int selected = templateSpinner.getSelectedItemPosition();
		boolean real = selected >= 0 && selected < templates.length;
		note.findViewById(R.id.template_apply).setEnabled(real);
		note.findViewById(R.id.template_open).setEnabled(real);
		note.findViewById(R.id.template_rename).setEnabled(real && templates[selected].title != null);
		note.findViewById(R.id.template_remove).setEnabled(real && templates[selected].title != null);
		TextView info = (TextView) note.findViewById(R.id.template_info);
		if (info != null)
			info.setText(real ? templates[selected].getTitle(note) : "");
	}

	/** Reads the templates again after one was saved, renamed or removed. */
	final void refresh() {
		fillSpinner();
		onTemplateChosen();
	}

	/** Reloads the template store from disk, then the list. */
	static void reloadMenu(TemplateMenu menu) {
		DataManager.getInstance().reload(menu.note);
		menu.refresh();
	}
}
