/*
 * Runnable that refreshes the top menu controller of the note reached through the given AddMenu,
 * passing false.
 */
package com.selrara.fiinote.editor.core;

final class AddMenuRefresher implements Runnable {
	
	final AddMenu menu;
	
	AddMenuRefresher(AddMenu addMenu) {
		this.menu = addMenu;
	}
	
	@Override
	public final void run() {
		menu.note.topMenuController.refresh(false);
	}
}
