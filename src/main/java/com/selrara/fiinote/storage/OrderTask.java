/*
 * Reorders the pages of one store in a background task so the listed files end up in the given
 * order. doInBackground holds the cloud account lock and then NoteStorage.lock while it edits the
 * store's order list, saves the store and, outside the trash, stamps and saves the account.
 * onPostExecute runs afterwards with the Boolean result.
 */
package com.selrara.fiinote.storage;

import android.app.Activity;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.category.FolderListener;
import com.selrara.fiinote.dlg.BackgroundTask;
import com.selrara.fiinote.storage.cloud.CloudAccount;

/**
 * Puts the pages of a folder into the order given: the first file goes to the front of the list
 * and each next one right after it.
 */
final class OrderTask implements BackgroundTask {
	final Activity activity;
	final String[] files;
	final BookHandle store;
	final String folder;
	final FolderListener parent;

	OrderTask(Activity activity, String[] files, BookHandle store, String folder, FolderListener parent) {
		this.activity = activity;
		this.files = files;
		this.store = store;
		this.folder = folder;
		this.parent = parent;
	}

	@Override
	public final Object doInBackground() {
		// With no cloud account nothing is reordered, and the false result makes onPostExecute
		// show the save error.
		CloudAccount account = CloudAccount.getInstance();
		if (account == null)
			return false;
		// Both locks stay held through the save and the timestamp update, so the new order and the
		// account's time change together.
		synchronized (account.lock) {
			synchronized (NoteStorage.lock) {
				NoteEntry prev = null;
				for (String file : files) {
					NoteEntry ne = store.find(file);
					// Files not in the store are skipped, as is a file listed twice in a row, so
					// prev never gets placed next to itself.
					if (ne == null || ne == prev)
						continue;
					// The entry is unlinked and its links cleared before it goes back in.
					store.order.remove(ne);
					ne.prev = null;
					ne.next = null;
					if (prev == null) {
						// The first page found goes against the current head, or alone when the
						// list is empty; each later one goes right after the previous one.
						if (store.order.head == null)
							store.order.add(ne);
						else
							store.placeNear(ne, (NoteEntry) store.order.head, false);
					} else {
						store.placeNear(ne, prev, true);
					}
					prev = ne;
				}
				// If no listed file was found, nothing changed and no save is done.
				if (prev == null)
					return true;
				if (!store.save(null))
					return false;
				// Trash changes touch no account time; the notes store stamps notesTime and any
				// other store stamps archiveTime.
				if (store != NoteStorage.trashStore()) {
					if (store == NoteStorage.notesStore())
						account.notesTime = System.currentTimeMillis();
					else
						account.archiveTime = System.currentTimeMillis();
					account.save(true);
				}
				return true;
			}
		}
	}

	@Override
	public final void onPostExecute(Object result) {
		// A null or false result both count as a failed save.
		Boolean ok = (Boolean) result;
		if (ok == null || !ok)
			Toast.makeText(activity, R.string.prompt_save_err, Toast.LENGTH_LONG).show();
		if (parent != null)
			parent.onFoldersChanged();
	}
}
