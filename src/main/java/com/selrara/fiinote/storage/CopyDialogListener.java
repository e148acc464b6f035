package com.selrara.fiinote.storage;

import android.content.Context;
import android.content.DialogInterface;

/**
 * The target chosen in the "copy to" list: the pages are copied there.
 */
final class CopyDialogListener implements DialogInterface.OnClickListener {
	final String[] targets;
	final Context context;
	final String folder;
	final String[] files;

	CopyDialogListener(String[] targets, Context context, String folder, String[] files) {
		this.targets = targets;
		this.context = context;
		this.folder = folder;
		this.files = files;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		String to = targets[which];
		// The new-folder entries copy to the store root; the copy keeps its folder tail there.
		if (NoteStorage.FOLDER_NEW_PREFIX.equals(NoteStorage.pathTail(to)))
			to = NoteStorage.storeRoot(to);
		NoteStorage.copyNotesTo(context, folder, to, files);
	}
}
