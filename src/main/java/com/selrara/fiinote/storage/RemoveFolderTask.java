package com.selrara.fiinote.storage;

import android.content.Context;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.category.FolderListener;
import com.selrara.fiinote.dlg.BackgroundTask;
import com.selrara.fiinote.storage.cloud.CloudAccount;

import java.util.ArrayList;

/**
 * Removes a folder: its pages go to the trash and its entry leaves the folder list. A tag is only
 * taken off the pages that carry it.
 */
final class RemoveFolderTask implements BackgroundTask {
	final Context context;
	final String folder;
	final FolderListener parent;

	RemoveFolderTask(Context context, String folder, FolderListener parent) {
		this.context = context;
		this.folder = folder;
		this.parent = parent;
	}

	@Override
	public final Object doInBackground() {
		BookHandle store = NoteStorage.storeFor(folder);
		String tail = NoteStorage.pathTail(folder);
		// a group row ("$$$$grp") stands for the group's notebooks ("##grp/..."): each goes as a notebook row does
		String group = tail.startsWith(NoteStorage.FOLDER_NEW_PREFIX) ? tail.substring(4) : null;
		ArrayList<String> ids = new ArrayList<String>();
		boolean tag = NoteStorage.isFolderName(tail);
		synchronized (NoteStorage.lock) {
			for (NoteEntry ne : store.pages.values()) {
				if (group != null ? NoteStorage.hasFolderPrefix(ne, group) : tag ? ne.tags.contains(tail) : NoteStorage.pathTail(ne.folder).equals(tail)
						|| NoteStorage.pathTail(ne.folder).startsWith(tail + "/"))
					ids.add(ne.id);
			}
			if (tag) {
				for (String id : ids)
					store.find(id).tags.remove(tail);
				// the page open in the editor loses the tag too, so the editor's next save keeps it off
				if (AppSettings.currentNote != null && ids.contains(AppSettings.currentNote.id))
					AppSettings.currentNote.tags.remove(tail);
			}
		}
		boolean ok = true;
		if (!tag && ids.size() > 0)
			ok = NoteStorage.moveNotes(context, ids.toArray(new String[0]), store, NoteStorage.FOLDER_TRASH);
		CloudAccount account = CloudAccount.getInstance();
		synchronized (NoteStorage.lock) {
			// the page open in the editor went to the trash too, so the editor's next save writes it there, not back in the folder
			NoteEntry open = tag || AppSettings.currentNote == null || !ids.contains(AppSettings.currentNote.id) ? null : NoteStorage.trashStore().find(AppSettings.currentNote.id);
			if (open != null)
				AppSettings.currentNote.folder = open.folder;
			store.folders.remove(tail);
			for (java.util.Iterator<String> it = store.folders.keySet().iterator(); group != null && it.hasNext();)
				if (it.next().startsWith("##" + group + "/"))
					it.remove();
			ok &= store.save(null);
		}
		if (account != null && store != NoteStorage.trashStore()) {
			synchronized (account.lock) {
				account.foldersTime = System.currentTimeMillis();
				account.save(true);
			}
		}
		return ok;
	}

	@Override
	public final void onPostExecute(Object result) {
		Boolean ok = (Boolean) result;
		if (ok == null || !ok)
			Toast.makeText(context, R.string.prompt_save_err, Toast.LENGTH_LONG).show();
		if (parent != null)
			parent.onFoldersChanged();
	}
}
