package com.selrara.fiinote.editor.topmenu;

/**
 * Run through ViewUtils.runChecked from the refresh entry. It refreshes the editor.
 */
final class RefreshRunnable implements Runnable {
	final MenuSelectCallback owner;

	RefreshRunnable(MenuSelectCallback menuSelectCallback) {
		this.owner = menuSelectCallback;
	}

	@Override
	public final void run() {
		this.owner.owner.editor.refresh();
	}
}
