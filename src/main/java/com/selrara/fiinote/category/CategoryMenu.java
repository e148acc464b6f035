/*
 * Context menu for the folder rows of CategoryBrowser. A long press records the row position, and
 * onCreateContextMenu consumes it, resetting it to -1, to pick the target folder key, so the long
 * press must come before the menu is built. onItemSelected acts on that stored key.
 * onActivityResult forwards only request codes 65 to 67 to the lock screen, with whether the
 * result was RESULT_OK.
 */
package com.selrara.fiinote.category;

import android.app.Activity;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

import com.selrara.fiinote.R;
import com.selrara.fiinote.dlg.NameInputDialog;
import com.selrara.fiinote.storage.ActivityHelper;
import com.selrara.fiinote.storage.NoteStorage;

/**
 * Context menu of the folder rows: new folder, open, remove.
 */
public final class CategoryMenu implements AdapterView.OnItemLongClickListener {
	static final int MENU_NEW_FOLDER = 41, MENU_OPEN = 42, MENU_REMOVE = 43;
	final CategoryBrowser owner;
	private String menuKey;
	private int pressed = -1;

	CategoryMenu(CategoryBrowser owner) {
		this.owner = owner;
	}

	/** A long press on a folder row: the context menu that follows is for that row. */
	@Override
	public final boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
		pressed = position;
		// Returning false leaves the long press unconsumed, so the registered context menu still
		// opens.
		return false;
	}

	public final void onCreateContextMenu(ContextMenu menu) {
		menuKey = null;
		int pos = pressed;
		// Reset so a menu opened later without a long press targets no row.
		pressed = -1;
		if (owner.anchorView instanceof AdapterView) {
			// The position must lie inside owner.list, and the new-folder row gets no target.
			if (pos >= 0 && pos < owner.list.length && !NoteStorage.pathTail(owner.list[pos]).equals(NoteStorage.FOLDER_NEW_PREFIX))
				menuKey = owner.list[pos];
		}
		menu.add(0, MENU_NEW_FOLDER, 0, R.string.new_folder);
		if (menuKey != null) {
			menu.add(0, MENU_OPEN, 0, R.string.open);
			// Special folders offer new folder and open, but not delete.
			if (!NoteStorage.isSpecialFolder(menuKey))
				menu.add(0, MENU_REMOVE, 0, R.string.delete);
		}
	}

	public final boolean onItemSelected(int id) {
		switch (id) {
		case MENU_NEW_FOLDER:
			// Without a target row the new folder goes into "##notes/"; otherwise into the root of
			// the target's store.
			new NameInputDialog(owner.activity, menuKey != null ? NoteStorage.storeRoot(menuKey) : "##notes/", new NewFolderSubmit(owner), true, null).show();
			return true;
		case MENU_OPEN:
			owner.openFolder(menuKey);
			return true;
		case MENU_REMOVE:
			NoteStorage.removeFolder(owner.activity, owner, menuKey);
			return true;
		}
		return false;
	}

	/** The device credential checks of the screen's lock window (65 to 67) answer that window. */
	public final boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode < 65 || requestCode > 67)
			return false;
		ActivityHelper.getLockScreen(owner.activity).onDeviceResult(requestCode, resultCode == Activity.RESULT_OK);
		return true;
	}
}
