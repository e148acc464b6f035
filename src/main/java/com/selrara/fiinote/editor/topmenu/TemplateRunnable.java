/*
 * When run, asks DialogHost to show dialog 0 on the editor reached through the menu callback's
 * controller.
 */
package com.selrara.fiinote.editor.topmenu;

import com.selrara.fiinote.dlg.DialogHost;

final class TemplateRunnable implements Runnable {
	final MenuSelectCallback owner;

	TemplateRunnable(MenuSelectCallback menuSelectCallback) {
		this.owner = menuSelectCallback;
	}

	@Override
	public final void run() {
		DialogHost.show(this.owner.owner.editor, 0);
	}
}
