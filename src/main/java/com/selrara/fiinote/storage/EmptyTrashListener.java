/*
 * Acts as both the dialog's click handler and the background task the click starts. The click
 * shows a progress dialog that runs this same object. That run purges every page in the trash
 * store, saves its index, then reports the outcome and refreshes the folder list.
 */
package com.selrara.fiinote.storage;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.category.FolderListener;
import com.selrara.fiinote.dlg.BackgroundTask;
import com.selrara.fiinote.dlg.ProgressDialog;

/**
 * The "yes" of the empty-trash question: every page in the trash is deleted for good.
 */
final class EmptyTrashListener implements DialogInterface.OnClickListener, BackgroundTask {
	final Context context;
	final FolderListener parent;

	EmptyTrashListener(Context context, FolderListener parent) {
		this.context = context;
		this.parent = parent;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		new ProgressDialog<>(context, R.string.prompt_processing, -1, this).show();
	}

	@Override
	public final Object doInBackground() {
		BookHandle trash = NoteStorage.trashStore();
		String[] ids;
		synchronized (NoteStorage.lock) {
			// The ids are copied while holding NoteStorage.lock, so purging works on a fixed
			// snapshot rather than the live pages map.
			ids = trash.pages.keySet().toArray(new String[0]);
		}
		NoteStorage.purgeNotes(context, ids, trash);
		synchronized (NoteStorage.lock) {
			// Saving the trash index also holds the lock, so other code synchronized on
			// NoteStorage.lock waits until the write ends.
			return trash.save(null);
		}
	}

	@Override
	public final void onPostExecute(Object result) {
		Boolean ok = (Boolean) result;
		if (ok != null && ok)
			Toast.makeText(context, R.string.deleted, Toast.LENGTH_LONG).show();
		else
			Toast.makeText(context, R.string.prompt_save_err, Toast.LENGTH_LONG).show();
		if (parent != null)
			parent.onFoldersChanged();
	}
}
