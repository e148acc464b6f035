package com.selrara.fiinote.editor.topmenu;

/**
 * Run through ViewUtils.runChecked from the history entry. It lists the page's revisions.
 */
final class RefreshRunnable implements Runnable {
	final MenuSelectCallback owner;

	RefreshRunnable(MenuSelectCallback menuSelectCallback) {
		this.owner = menuSelectCallback;
	}

	@Override
	public final void run() {
		TopMenuController.showRevisions(this.owner.owner, this.owner.view);
	}
}
