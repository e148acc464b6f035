/*
 * Delayed step after switching to mode 7; it shows the calc panel only if mode 7 is still current.
 */
package com.selrara.fiinote.editor.core;

final class SpecialDelayTask implements Runnable{
	final EditorToolbar toolbar;
	
	SpecialDelayTask(EditorToolbar toolbar) {
		this.toolbar = toolbar;
	}
	
	@Override
	public final void run() {
		if(toolbar.host.getCurrentMode() == 7)
			toolbar.editor.calcPanel.show();
	}
}
