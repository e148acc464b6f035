package com.selrara.fiinote.dlg;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.storage.BookHandle;
import com.selrara.fiinote.storage.NoteEntry;
import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.storage.NoteStorage;

/**
 * Saves a web address as a new page in the notes: the page is named by the title typed and holds
 * the address. type is the new page's category (-1 for none), folder its folder (null for
 * unfiled); with asLink the address is kept as the whole text, otherwise after the title.
 */
public final class UrlNoteDialog implements InputDialogListener {
	final Activity activity;
	final String url;
	final int type;
	final String folder;
	final boolean asLink;

	public UrlNoteDialog(Activity activity, String url) {
		this(activity, url, -1, null, false);
	}

	public UrlNoteDialog(Activity activity, String url, int type, String folder, boolean asLink) {
		this.activity = activity;
		this.url = url;
		this.type = type;
		this.folder = folder;
		this.asLink = asLink;
	}

	public final void open() {
		if (url == null || url.length() == 0)
			return;
		new InputDialog(activity, activity.getString(R.string.title), 0, 1, null, activity.getString(R.string.save), this).show();
	}

	@Override
	public final void onInit(View contentView) {
		TextView content = (TextView) contentView.findViewById(R.id.content);
		content.setText(url);
		content.setVisibility(View.VISIBLE);
	}

	@Override
	public final void onConfirm(View contentView) {
		String title = ((EditText) contentView.findViewById(R.id.editValue)).getText().toString().trim();
		if (title.length() == 0)
			title = url;
		BookHandle store = NoteStorage.notesStore();
		NoteEntry ne = store.createNote(activity, folder, title, type < 0 ? 0 : type);
		NoteItem page = new NoteItem(ne.folder, ne.id, title, null);
		if (!asLink)
			page.text.append(title).append("\n");
		page.text.append(url);
		page.changed = true;
		if (page.save(activity, true, true, true))
			Toast.makeText(activity, R.string.saved, Toast.LENGTH_SHORT).show();
	}

	@Override
	public final void onCancel(View contentView) {
	}

	@Override
	public final void onNeutral(View contentView) {
	}
}
