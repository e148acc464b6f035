/*
 * Runs a page copy as a background task and reports the outcome in a toast, with the Boolean from
 * doInBackground arriving in onPostExecute.
 */
package com.selrara.fiinote.storage;

import android.content.Context;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.dlg.BackgroundTask;

/**
 * Copies the selected pages under new ids into the target folder.
 */
final class CopyTask implements BackgroundTask {
	final Context context;
	final String[] files;
	final BookHandle store;
	final String to;

	CopyTask(Context context, String[] files, BookHandle store, String to) {
		this.context = context;
		this.files = files;
		this.store = store;
		this.to = to;
	}

	@Override
	public final Object doInBackground() {
		// Passes the target folder and false, where DuplicateTask calls the same method with a
		// null target and true.
		return NoteStorage.duplicateNotes(context, files, store, to, false);
	}

	@Override
	public final void onPostExecute(Object result) {
		Boolean ok = (Boolean) result;
		// A null result counts as failure, so the save-error toast shows.
		if (ok != null && ok)
			Toast.makeText(context, R.string.copied, Toast.LENGTH_LONG).show();
		else
			Toast.makeText(context, R.string.prompt_save_err, Toast.LENGTH_LONG).show();
	}
}
