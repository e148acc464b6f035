package com.selrara.fiinote.storage;

import android.content.Context;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.dlg.BackgroundTask;

/**
 * Reads the three stores again from disk: entries of removed pages go, page folders missing
 * from an index come in, and the folder lists are rebuilt.
 */
final class ReloadTask implements BackgroundTask {
	final Context context;

	ReloadTask(Context context) {
		this.context = context;
	}

	@Override
	public final Object doInBackground() {
		NoteStorage.refreshAll(context);
		NoteStorage.rebuildFolders();
		return NoteStorage.pageCount();
	}

	@Override
	public final void onPostExecute(Object result) {
		Toast.makeText(context, R.string.reload, Toast.LENGTH_SHORT).show();
	}
}
