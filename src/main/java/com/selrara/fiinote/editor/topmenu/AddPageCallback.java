package com.selrara.fiinote.editor.topmenu;

/**
 * Run through ViewUtils.runChecked from the add button when neither the editor nor the storage
 * check took the click: it adds a new page.
 */
final class AddPageCallback implements Runnable {
	final TopMenuController owner;

	AddPageCallback(TopMenuController owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.editor.duplicatePage();
	}
}
