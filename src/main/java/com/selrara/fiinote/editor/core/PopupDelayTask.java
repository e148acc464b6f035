/*
 * Delayed step after opening the table edit box; it shows the input handler without checking the
 * mode again.
 */
package com.selrara.fiinote.editor.core;

final class PopupDelayTask implements Runnable{
	final EditorToolbar toolbar;
	
	PopupDelayTask(EditorToolbar toolbar) {
		this.toolbar = toolbar;
	}
	
	@Override
	public final void run() {
		toolbar.editor.inputHandler.show();
	}
}
