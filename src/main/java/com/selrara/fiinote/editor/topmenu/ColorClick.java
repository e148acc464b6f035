package com.selrara.fiinote.editor.topmenu;

import android.view.View;

import com.selrara.fiinote.nm.Notifier;
import com.selrara.fiinote.widgets.ViewUtils;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.BookHandle;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.NoteEntry;

/**
 * Color buttons: a button's index in ids becomes the note color, and views whose id is not in the
 * array are ignored.
 */
final class ColorClick implements View.OnClickListener {
	final TopMenuController owner;
	final int[] ids;
	final int splitIndex;

	ColorClick(TopMenuController topMenuController, int[] i, int splitIndex) {
		this.owner = topMenuController;
		this.ids = i;
		this.splitIndex = splitIndex;
	}

	@Override
	public final void onClick(View v) {
		int index = ViewUtils.indexOf(this.ids, v.getId());
		if (AppSettings.currentNote != null && index != -1) {
			BookHandle store = NoteStorage.storeFor(AppSettings.currentNote.folder);
			NoteEntry note = store.find(AppSettings.currentNote.id);
			if (note != null) {
				synchronized (NoteStorage.lock) {
					// buttons from splitIndex on skip one color value
					if (index < this.splitIndex) {
						note.color = index;
					} else {
						note.color = index + 1;
					}
					// Color and save happen under NoteStorage.lock; the page keeps its date. Listeners are
					// notified only after the lock is released.
					store.save(this.owner.editor);
				}
				// the open page takes the colour too, or its next save puts its own back
				NoteStorage.syncColor(AppSettings.currentNote);
				Notifier.update(this.owner.editor, note);
				this.owner.editor.updateMenuIcon();
			}
		}
	}
}
