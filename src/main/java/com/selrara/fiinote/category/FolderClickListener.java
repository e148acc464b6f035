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
		if (key.startsWith("$$$$")) {
			// the list holds the notes folders and their new-folder row, then the archive's
			String root = "##notes/";
			for (int i = 0; i < position; i++)
				if (owner.list[i].startsWith("$$$$"))
					root = "##archive/";
			new NameInputDialog(owner.activity, root, new NewFolderSubmit(owner), true, null).show();
		} else {
			// a store's own row lists all its pages
			owner.openFolder(NoteStorage.isSpecialFolder(key) ? key + NoteStorage.FOLDER_ALL : key);
		}
	}
}
