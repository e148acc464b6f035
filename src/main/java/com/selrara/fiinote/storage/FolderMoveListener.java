/*
 * Moves a whole folder once a target is picked. It first gathers the ids of the store's pages in
 * that folder. It then hands them, with the chosen target and the parent listener, to
 * NoteStorage.moveNotes.
 */
package com.selrara.fiinote.storage;

import android.content.Context;
import android.content.DialogInterface;

import com.selrara.fiinote.category.FolderListener;

/**
 * The target chosen for a whole folder: all its pages move there (a group header puts the folder
 * into that group).
 */
final class FolderMoveListener implements DialogInterface.OnClickListener {
	final BookHandle store;
	final String[] targets;
	final Context context;
	final String folder;
	final FolderListener parent;

	FolderMoveListener(BookHandle store, String[] targets, Context context, String folder, FolderListener parent) {
		this.store = store;
		this.targets = targets;
		this.context = context;
		this.folder = folder;
		this.parent = parent;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		// Pages are matched by path tail only: a page belongs to the folder when pathTail of its
		// folder equals this tail.
		String tail = NoteStorage.pathTail(folder);
		String[] ids;
		// The ids are gathered into an array while holding NoteStorage.lock. The move itself runs
		// after the lock is released.
		synchronized (NoteStorage.lock) {
			java.util.ArrayList<String> list = new java.util.ArrayList<String>();
			for (NoteEntry ne : store.pages.values())
				if (NoteStorage.pathTail(ne.folder).equals(tail))
					list.add(ne.id);
			ids = list.toArray(new String[0]);
		}
		NoteStorage.moveNotes(context, parent, store, folder, targets[which], ids);
	}
}
