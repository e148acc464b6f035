/*
 * Dropdown listener for a menu anchored on a button view: it sends each chosen position to the
 * page action on the owning controller or its editor, and when the dropdown closes it clears the
 * button's selected state.
 */
package com.selrara.fiinote.editor.topmenu;

import android.view.View;

import com.selrara.fiinote.R;
import com.selrara.fiinote.commonviews.DropdownListener;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.leftmenu.SettingsMenu;
import com.selrara.fiinote.storage.AppSettings;

final class MenuItemCallback implements DropdownListener {
	final TopMenuController owner;
	final View view;

	MenuItemCallback(TopMenuController topMenuController, View otherButton) {
		this.owner = topMenuController;
		this.view = otherButton;
	}

	@Override
	public final void onDismiss() {
		// The anchor view stays highlighted while the dropdown is open; this is the only place
		// here that clears it.
		this.view.setSelected(false);
	}

	/**
	 * Positions: 0 delete, 1 showMoveToMenu with true, 2 the revisions, 3 empty trash, 4 all pages (the browser on the trash),
	 * anything higher settings. Without an open note nothing runs, but true is still returned.
	 */
	@Override
	public final boolean onItemClick(int which) {
		boolean handled = true;
		if (AppSettings.currentNote != null) {
			if (which == 0) {
				this.owner.editor.confirmDeletePage();
			} else if (which == 1) {
				TopMenuController.showMoveToMenu(this.owner, this.view, true);
			} else if (which == 2) {
				TopMenuController.showRevisions(this.owner, this.view);
			} else if (which == 3) {
				FiiNote.showEmptyTrashPrompt(this.owner.editor);
			} else if (which == 4) {
				// postAction only runs on a FiiNote editor; for any other editor type, position 4
				// does nothing.
				if (this.owner.editor instanceof FiiNote) {
					this.owner.editor.postAction(true, false);
				}
				// Position 4 is the only one that returns false, whether or not postAction ran.
				handled = false;
			} else if (this.owner.editor instanceof FiiNote) {
				this.owner.editor.pageScrollFrame.showLayout(R.layout.nest_menu_set_layout,
						true, true, null, false);
				new SettingsMenu(this.owner.editor, false);
			}
		}
		return handled;
	}
}
