/*
 * Duplicates the selected pages as a background task and shows a copied or save-error toast when
 * it ends.
 */
package com.selrara.fiinote.storage;

import android.content.Context;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.dlg.BackgroundTask;

/**
 * Duplicates the selected pages in their own folder, each copy placed right after its original.
 */
final class DuplicateTask implements BackgroundTask {
	final Context context;
	final String[] files;
	final BookHandle store;
	final String folder;

	DuplicateTask(Context context, String[] files, BookHandle store, String folder) {
		this.context = context;
		this.files = files;
		this.store = store;
		this.folder = folder;
	}

	@Override
	public final Object doInBackground() {
		// Passes a null target and true, where CopyTask passes its target folder and false.
		return NoteStorage.duplicateNotes(context, files, store, null, true);
	}

	@Override
	public final void onPostExecute(Object result) {
		Boolean ok = (Boolean) result;
		// A null result counts as failure, the same as false.
		if (ok != null && ok)
			Toast.makeText(context, R.string.copied, Toast.LENGTH_LONG).show();
		else
			Toast.makeText(context, R.string.prompt_save_err, Toast.LENGTH_LONG).show();
	}
}
