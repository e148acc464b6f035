/*
 * Imports an older version's notes folder into a store on a background task, shown behind a
 * progress dialog. Page packages are copied in and reopened, and .txt files become new text pages.
 * Each page is added to the store's index under the storage lock, and the index is saved once at
 * the end. The count of pages taken is shown in a toast when the task ends.
 */
package com.selrara.fiinote.storage.transfer.local;

import android.app.Activity;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.android.FiiSpannableStringBuilder;
import com.selrara.fiinote.dlg.BackgroundTask;
import com.selrara.fiinote.dlg.ProgressDialog;
import com.selrara.fiinote.storage.BookHandle;
import com.selrara.fiinote.storage.NoteEntry;
import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.widgets.ViewUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Takes the notes of an older version's folder into a store: its <id>.notz pages as they are (under
 * a new id when the id is taken) and its .txt files as text pages. A .fiinote_import file is left
 * in the folder so it is not taken twice.
 */
public final class ImportHelper implements BackgroundTask {
	final Activity activity;
	final File folder;
	final BookHandle store;

	public ImportHelper(Activity activity, File folder, BookHandle store) {
		this.activity = activity;
		this.folder = folder;
		this.store = store;
	}

	public static void importFolder(Activity activity, File folder, BookHandle store) {
		// This helper is handed to the dialog as the BackgroundTask that does the work and reports
		// the result.
		new ProgressDialog<Integer>(activity, R.string.prompt_processing, -1, new ImportHelper(activity, folder, store)).show();
	}

	@Override
	public final Object doInBackground() {
		File[] files = folder.listFiles();
		int n = 0;
		if (files != null) {
			String unfiled = store.prefix() + NoteStorage.FOLDER_UNFILED;
			for (File f : files) {
				String name = f.getName();
				NoteItem item = null;
				if (f.isDirectory() && name.endsWith(".notz") && name.length() > 5) {
					String id = name.substring(0, name.length() - 5);
					String newId;
					// Only the id check is under the lock; the copy itself runs outside it.
					synchronized (NoteStorage.lock) {
						newId = store.hasPage(id) ? NoteEntry.newId() : id;
					}
					File target = new File(NoteItem.dirPath(unfiled, newId));
					if (!ViewUtils.copyFiles(f, target, true, null)) {
						ViewUtils.deleteRecursive(target);
						continue;
					}
					// The package's .note file is named after the old id and must follow the new
					// one, or the open below won't find it.
					if (!newId.equals(id))
						new File(target, id + ".note").renameTo(new File(target, newId + ".note"));
					item = NoteItem.open(unfiled, newId, new File(NoteItem.filePath(unfiled, newId)), -1, false, false);
					if (item == null) {
						ViewUtils.deleteRecursive(target);
						continue;
					}
					item.folder = unfiled;
				} else if (f.isFile() && name.toLowerCase().endsWith(".txt")) {
					String text = readText(f);
					if (text == null)
						continue;
					item = new NoteItem(unfiled, NoteEntry.newId(), null, null);
					item.text = new FiiSpannableStringBuilder(text);
					// Both dates come from the file, so text pages keep the time the file was last
					// changed.
					item.created = item.modified = f.lastModified();
					// Text pages are written here, while package pages are already on disk and
					// only need indexing.
					if (!item.save(activity, false, false, true))
						continue;
				}
				// Files that are neither packages nor .txt are skipped.
				if (item == null)
					continue;
				synchronized (NoteStorage.lock) {
					NoteEntry ne = new NoteEntry(item, true);
					store.addPage(null, ne);
				}
				++n;
			}
		}
		// The index is saved once after all pages are added, even when nothing was imported.
		synchronized (NoteStorage.lock) {
			store.saveIndex();
		}
		try {
			// The marker is made even when no page was taken, and a failure to make it is ignored.
			new File(folder, ".fiinote_import").createNewFile();
		} catch (IOException e) {
		}
		return n;
	}

	private static String readText(File f) {
		try {
			byte[] b = new byte[(int) f.length()];
			FileInputStream in = new FileInputStream(f);
			try {
				int off = 0;
				// Reads until the buffer is full or the stream ends.
				while (off < b.length) {
					int r = in.read(b, off, b.length - off);
					if (r < 0)
						break;
					off += r;
				}
			} finally {
				in.close();
			}
			// The bytes are decoded as UTF-8.
			return new String(b, "UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	public final void onPostExecute(Object result) {
		Integer n = (Integer) result;
		// "%s" in the prompt becomes the count, and a null result is shown as 0.
		Toast.makeText(activity, activity.getString(R.string.prompt_recover).replace("%s", String.valueOf(n == null ? 0 : n)),
				Toast.LENGTH_LONG).show();
	}
}
