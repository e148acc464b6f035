package com.selrara.fiinote.category;

import android.view.View;
import android.widget.AdapterView;

import com.selrara.fiinote.dlg.NameInputDialog;
import com.selrara.fiinote.storage.NoteStorage;

/**
 * A folder row lists that folder; the new-folder rows ("$$$$") ask for a name first.
 */
final class FolderClickListener implements AdapterView.OnItemClickListener {
	final CategoryBrowser owner;

	FolderClickListener(CategoryBrowser owner) {
		this.owner = owner;
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		if (position >= owner.list.length)
			return;
		String key = owner.list[position];
		if (NoteStorage.pathTail(key).equals(NoteStorage.FOLDER_NEW_PREFIX)) {
			// the new-folder row of a store ("##notes/$$$$") makes the folder in that store
			new NameInputDialog(owner.activity, NoteStorage.storeRoot(key), new NewFolderSubmit(owner), true, null).show();
		} else {
			owner.openFolder(key);
		}
	}
}
