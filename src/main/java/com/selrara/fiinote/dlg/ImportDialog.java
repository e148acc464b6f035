/*
 * Offers shared text as a new page. open shows an InputDialog, onInit fills its preview and title
 * field, and onConfirm creates the entry, appends the full text and saves it.
 */
package com.selrara.fiinote.dlg;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.storage.NoteEntry;
import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.storage.NoteStorage;

/**
 * Takes shared text in as a new unfiled page; the first line is offered as its title. The sharing
 * screen ends once the page is saved.
 */
public final class ImportDialog implements InputDialogListener {
	final Activity activity;
	final String value;

	public ImportDialog(Activity activity, String value) {
		this.activity = activity;
		this.value = value;
	}

	public final void open() {
		// With nothing to import, no dialog opens.
		if (value == null || value.length() == 0)
			return;
		// Plain text input, one line, no neutral button, and a save label on OK.
		new InputDialog(activity, activity.getString(R.string.title), 0, 1, null, activity.getString(R.string.save), this).show();
	}

	@Override
	public final void onInit(View contentView) {
		TextView content = (TextView) contentView.findViewById(R.id.content);
		// The preview stops at 200 characters plus "...", but the page still gets all of value.
		content.setText(value.length() > 200 ? value.substring(0, 200) + "..." : value);
		content.setVisibility(View.VISIBLE);
		int nl = value.indexOf('\n');
		// Example: "Shopping\nmilk" offers "Shopping"; a first line over 60 characters is cut to
		// 60.
		String first = (nl == -1 ? value : value.substring(0, nl)).trim();
		((EditText) contentView.findViewById(R.id.editValue)).setText(first.length() > 60 ? first.substring(0, 60) : first);
	}

	@Override
	public final void onConfirm(View contentView) {
		String title = ((EditText) contentView.findViewById(R.id.editValue)).getText().toString().trim();
		NoteEntry ne = NoteStorage.notesStore().createNote(activity, null, title, 0);
		NoteItem page = new NoteItem(ne.folder, ne.id, title, null);
		page.text.append(value);
		// Marked changed so save writes it. If save fails, the screen stays open.
		page.changed = true;
		if (page.save(activity, true, true, true)) {
			Toast.makeText(activity, R.string.saved, Toast.LENGTH_SHORT).show();
			activity.finish();
		}
	}

	@Override
	public final void onCancel(View contentView) {
	}

	@Override
	public final void onNeutral(View contentView) {
	}
}
