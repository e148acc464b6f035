package com.selrara.fiinote.storage;

import android.content.Context;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.category.FolderListener;
import com.selrara.fiinote.dlg.BackgroundTask;
import com.selrara.fiinote.editor.FiiNote;

/**
 * Takes pages out of the trash back to the store and folder they were in (the folder kept in
 * their entry), or to the given folder when one is named.
 */
final class RestoreTask implements BackgroundTask {
	final Context context;
	final String[] files;
	final BookHandle store;
	final FolderListener parent;
	final String folder;

	RestoreTask(Context context, String[] files, BookHandle store, FolderListener parent, String folder) {
		this.context = context;
		this.files = files;
		this.store = store;
		this.parent = parent;
		this.folder = folder;
	}

	@Override
	public final Object doInBackground() {
		for (String file : files) {
			String to = folder;
			if (to == null || NoteStorage.isTrashPath(to)) {
				NoteEntry ne;
				synchronized (NoteStorage.lock) {
					ne = store.find(file);
				}
				if (ne == null)
					continue;
				// The tail of a trashed page's folder is the folder it came from.
				String tail = NoteStorage.pathTail(ne.folder);
				to = NoteStorage.isTrashPath(tail) ? NoteStorage.FOLDER_NOTES : NoteStorage.FOLDER_NOTES + tail;
			}
			if (!NoteStorage.moveNotes(context, new String[] { file }, store, to))
				return false;
		}
		return true;
	}

	@Override
	public final void onPostExecute(Object result) {
		Boolean ok = (Boolean) result;
		if (ok == null || !ok)
			Toast.makeText(context, R.string.prompt_restore_err, Toast.LENGTH_LONG).show();
		if (parent != null)
			parent.onFoldersChanged();
		// The open page, back in its notebook, is shown there.
		NoteEntry back = AppSettings.currentNote == null || !java.util.Arrays.asList(files).contains(AppSettings.currentNote.id) ? null : NoteStorage.findPage(AppSettings.currentNote.id, null, false);
		if (back != null && context instanceof FiiNote) {
			AppSettings.currentBook = back.folder;
			((FiiNote) context).openPage(back, 0, -1, null, -1, false, true);
		}
	}
}
