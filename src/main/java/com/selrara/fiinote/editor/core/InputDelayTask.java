/*
 * Delayed step after switching to mode 2: it shows the input handler only if that mode still holds
 * and the handler is not already active.
 */
package com.selrara.fiinote.editor.core;

final class InputDelayTask implements Runnable{
	final EditorToolbar toolbar;
	
	InputDelayTask(EditorToolbar toolbar) {
		this.toolbar = toolbar;
	}
	
	@Override
	public final void run() {
		if(toolbar.host.getCurrentMode() == 2 && !toolbar.editor.inputHandler.isActive())
			toolbar.editor.inputHandler.show();
	}
}
