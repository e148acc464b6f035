package com.selrara.fiinote.editor.topmenu;

/**
 * Posted so that the editor's pageScrollFrame.resetScroll runs later rather than inline.
 */
final class ScrollRunnable implements Runnable {
	final TopMenuController owner;

	ScrollRunnable(TopMenuController topMenuController) {
		this.owner = topMenuController;
	}

	@Override
	public final void run() {
		this.owner.editor.pageScrollFrame.resetScroll();
	}
}
