/*
 * Runs when the new-folder dialog submits: it builds the folder path under the given path and
 * creates the folder in that path's store. Only on success does it refresh the list to show the
 * folder.
 */
package com.selrara.fiinote.browser;

import com.selrara.fiinote.dlg.NameSubmitCallback;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.widgets.ViewUtils;

/**
 * Makes the folder named in the new-folder dialog and lists it.
 */
final class NewFolderCallback implements NameSubmitCallback {
	final BrowserActivity activity;

	NewFolderCallback(BrowserActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onSubmit(String path, String folderName) {
		// The child path joins the parent path and the encoded name with "##".
		String folder = path + "##" + ViewUtils.encodeName(folderName);
		if (NoteStorage.storeFor(path).createBook(activity, folder, 0, null))
			activity.refreshPageList(folder);
	}
}
