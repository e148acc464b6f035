/*
 * Deletes selected pages as a background task. doInBackground either purges them from the trash or
 * moves them there, and returns whether that worked. onPostExecute shows the matching toast and
 * then asks the parent to refresh its folders.
 */
package com.selrara.fiinote.storage;

import android.content.Context;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.category.FolderListener;
import com.selrara.fiinote.dlg.BackgroundTask;

/**
 * Moves the selected pages of a store to the trash, or deletes them for good when the store is the
 * trash itself.
 */
final class DeleteTask implements BackgroundTask {
	final Context context;
	final String[] files;
	final BookHandle store;
	final FolderListener parent;
	final String[] titles;

	DeleteTask(Context context, String[] files, BookHandle store, FolderListener parent, String[] titles) {
		this.context = context;
		this.files = files;
		this.store = store;
		this.parent = parent;
		this.titles = titles;
	}

	@Override
	public final Object doInBackground() {
		// This is an identity check against the trash store. Pages already in the trash are
		// purged, then the trash index is saved, and that save's result becomes the task's result.
		// Pages in any other store move to FOLDER_TRASH instead.
		if (store == NoteStorage.trashStore()) {
			NoteStorage.purgeNotes(context, files, store);
			return store.save(null);
		}
		return NoteStorage.moveNotes(context, files, store, NoteStorage.FOLDER_TRASH);
	}

	@Override
	public final void onPostExecute(Object result) {
		Boolean ok = (Boolean) result;
		if (ok != null && ok)
			Toast.makeText(context, R.string.deleted, Toast.LENGTH_LONG).show();
		else
			Toast.makeText(context, R.string.prompt_save_err, Toast.LENGTH_LONG).show();
		// The refresh runs after either toast, so the folder lists update even when saving failed.
		if (parent != null)
			parent.onFoldersChanged();
	}
}
