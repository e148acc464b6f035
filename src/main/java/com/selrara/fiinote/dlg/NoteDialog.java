/*
 * Builds the page list from the open book's store. It walks the store's linked order from head,
 * keeps the entries matchesFolder accepts and shows their titles. A tap passes the entry at the
 * same index to FiiNote.openPage.
 */
package com.selrara.fiinote.dlg;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.BookHandle;
import com.selrara.fiinote.storage.NoteEntry;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.widgets.BaseNode;

import java.util.ArrayList;

/**
 * Lists the pages of the open book; the one tapped opens in the editor.
 */
public final class NoteDialog implements DialogInterface.OnClickListener {
	final FiiNote note;
	private final ArrayList<NoteEntry> entries = new ArrayList<NoteEntry>();
	private AlertDialog dialog;

	public NoteDialog(FiiNote note) {
		this.note = note;
	}

	public final void open() {
		BookHandle store = NoteStorage.storeFor(AppSettings.currentBook);
		// Cleared on each open so the indexes match the new title list.
		entries.clear();
		ArrayList<String> titles = new ArrayList<String>();
		for (BaseNode n = store.order.head; n != null; n = n.next) {
			NoteEntry e = (NoteEntry) n;
			if (NoteStorage.matchesFolder(e, AppSettings.currentBook)) {
				entries.add(e);
				titles.add(e.getTitle(true));
			}
		}
		dialog = new AlertDialog.Builder(note).setItems(titles.toArray(new String[titles.size()]), this)
				.setNegativeButton(android.R.string.cancel, null).show();
	}

	@Override
	public void onClick(DialogInterface d, int which) {
		// which indexes entries, which holds the same order as the titles shown.
		note.openPage(entries.get(which), 0L, -1, null, -1, false, true);
	}

	public final boolean isShowing() {
		// Works before open too: no dialog means not showing.
		return dialog != null && dialog.isShowing();
	}

	public final void dismiss() {
		if (dialog != null)
			dialog.dismiss();
	}
}
