/*
 * When run with a note open, opens a LockDialog if the note is encrypted, and otherwise shows a
 * LockSetupDialog, on the editor reached through the callback's controller.
 */
package com.selrara.fiinote.editor.topmenu;

import com.selrara.fiinote.dlg.LockDialog;
import com.selrara.fiinote.dlg.LockSetupDialog;
import com.selrara.fiinote.storage.AppSettings;

final class ProRunnable implements Runnable {
	final MenuSelectCallback owner;

	ProRunnable(MenuSelectCallback menuSelectCallback) {
		this.owner = menuSelectCallback;
	}

	@Override
	public final void run() {
		if (AppSettings.currentNote != null) {
			if (AppSettings.currentNote.encrypted) {
				new LockDialog(this.owner.owner.editor, null, null, true).open();
			} else {
				new LockSetupDialog(this.owner.owner.editor, null, null, false).show();
			}
		}
	}
}
