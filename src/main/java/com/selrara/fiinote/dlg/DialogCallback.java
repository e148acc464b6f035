package com.selrara.fiinote.dlg;

/**
 * A screen that opens dialogs and menus over its editor: while one is open the screen holds back
 * its autosave and keyboard handling.
 */
public interface DialogCallback {
	void enterDialog();

	void exitDialog();

	void setMenuOpen(boolean open);

	boolean isMenuOpen();

	boolean canEdit();
}
