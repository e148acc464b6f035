/*
 * Callback of the folder name dialog: a reserved name only shows a toast, otherwise the folder is
 * made in the store of path and, on success, selected.
 */
package com.selrara.fiinote.category;

import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.dlg.NameSubmitCallback;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.widgets.ViewUtils;

/**
 * Makes the folder named in the dialog and lists it.
 */
public final class NewFolderSubmit implements NameSubmitCallback {
	final CategoryBrowser owner;

	public NewFolderSubmit(CategoryBrowser owner) {
		this.owner = owner;
	}

	@Override
	public final void onSubmit(String path, String folderName) {
		if (NoteStorage.isBookDBFolder(owner.activity, folderName)) {
			Toast.makeText(owner.activity, R.string.prompt_reserved_name, Toast.LENGTH_LONG).show();
			return;
		}
		// The key is the store path, "##" and the encoded name.
		String folder = path + "##" + ViewUtils.encodeName(folderName);
		// If creation fails nothing is selected; on success the drawer closes, lists reload and
		// the folder opens with no delay.
		if (NoteStorage.storeFor(path).createBook(owner.activity, folder, 0, null))
			owner.select(folder, true, true, 0);
	}
}
