/*
 * Copies every .notz page package found in the temp show folder into the notes store and indexes
 * each one. A package whose id the store already holds gets a fresh id, and its .note file is
 * renamed to match. A failed copy or open deletes what was copied and moves to the next package.
 * The first page taken opens in the editor; when none is taken, an error toast shows instead.
 */
package com.selrara.fiinote.storage.transfer.importer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.BookHandle;
import com.selrara.fiinote.storage.NoteEntry;
import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.StoragePaths;
import com.selrara.fiinote.widgets.ViewUtils;

import java.io.File;

/**
 * Takes the pages of a viewed package (temp/show/<id>.notz) into the notes store, each under a
 * new id when the store holds that id already, and opens the first one in the editor.
 */
public final class NoteImporter {
	public static void importNote(Activity activity, String sourceFile) {
		// Every package in the folder is taken, whatever sourceFile names.
		File dir = new File(StoragePaths.getTempPath() + "show/");
		String[] names = dir.list();
		String first = null;
		if (names != null) {
			BookHandle store = NoteStorage.notesStore();
			for (String name : names) {
				// The length check keeps out a bare ".notz", which would give an empty id.
				if (!name.endsWith(".notz") || name.length() <= 5)
					continue;
				String id = name.substring(0, name.length() - 5);
				// On a clash the page gets a new id, so an existing page is never overwritten.
				String newId = store.hasPage(id) ? NoteEntry.newId() : id;
				File target = new File(NoteItem.dirPath(NoteStorage.FOLDER_NOTES, newId));
				// A failed copy can leave part of a folder behind, and it is removed.
				if (!ViewUtils.copyFiles(new File(dir, name), target, true, null)) {
					ViewUtils.deleteRecursive(target);
					continue;
				}
				if (!newId.equals(id))
					new File(target, id + ".note").renameTo(new File(target, newId + ".note"));
				String folder = NoteStorage.FOLDER_NOTES + NoteStorage.FOLDER_UNFILED;
				NoteItem item = NoteItem.open(folder, newId, new File(NoteItem.filePath(folder, newId)), -1, false, false);
				if (item == null) {
					ViewUtils.deleteRecursive(target);
					continue;
				}
				item.folder = folder;
				// The index entry is added and saved under the storage lock.
				synchronized (NoteStorage.lock) {
					NoteEntry ne = new NoteEntry(item, true);
					store.addPage(null, ne);
					store.savePage(activity, ne);
				}
				if (first == null)
					first = newId;
			}
		}
		// Unlike the image import, this path keeps the activity open after the error toast.
		if (first == null) {
			Toast.makeText(activity, R.string.prompt_save_err, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(activity, FiiNote.class);
		intent.putExtra("RUN_SELF", true);
		intent.setData(Uri.parse("fiinote_open://" + first));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
		activity.finish();
	}
}
