package com.selrara.common;

import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.AppSettings;

/**
 * The page drawer of the editor: the pages of the open book slide in over the editor.
 */
public final class DrawerController {
	final FiiNote note;
	boolean expanded;

	public DrawerController(FiiNote note) {
		this.note = note;
	}

	public final void setExpanded(boolean expanded) {
		this.expanded = expanded;
		if (expanded)
			note.categoryManager.show(AppSettings.currentBook, true, false);
		else if (note.categoryManager.isShowing())
			note.categoryManager.hide(true);
	}

	public final boolean isShowing() {
		return expanded && note.categoryManager.isShowing();
	}

	/**
	 * Back closes an open drawer; false when there was none.
	 */
	public final boolean handleBack() {
		if (!isShowing())
			return false;
		setExpanded(false);
		return true;
	}

	/**
	 * Another page is shown: an open drawer follows its book.
	 */
	public final void update() {
		if (isShowing())
			note.categoryManager.show(AppSettings.currentBook, false, false);
	}
}
