/*
 * Turns the confirmation into work: the click closes the question and starts a DeleteTask behind a
 * progress dialog. The task is built from the same five values this listener was given.
 */
package com.selrara.fiinote.storage;

import android.content.Context;
import android.content.DialogInterface;

import com.selrara.fiinote.R;
import com.selrara.fiinote.category.FolderListener;
import com.selrara.fiinote.dlg.ProgressDialog;

/**
 * The "delete" button of the question asked before pages are removed from the trash for good.
 */
final class DeleteConfirmListener implements DialogInterface.OnClickListener {
	final Context context;
	final String[] files;
	final BookHandle store;
	final FolderListener parent;
	final String[] titles;

	DeleteConfirmListener(Context context, String[] files, BookHandle store, FolderListener parent, String[] titles) {
		this.context = context;
		this.files = files;
		this.store = store;
		this.parent = parent;
		this.titles = titles;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The question is closed first, so only the progress dialog stays on screen while the
		// pages are removed.
		dialog.dismiss();
		new ProgressDialog<>(context, R.string.prompt_processing, -1,
				new DeleteTask(context, files, store, parent, titles)).show();
	}
}
