/*
 * The controller passes this to guideLayout.show only for a FiiNote host opened with move set.
 * Running it reloads that activity.
 */
package com.selrara.fiinote.commonviews;

import com.selrara.fiinote.editor.FiiNote;

final class StorageCancelRunnable implements Runnable {
	final StorageWindowController controller;

	StorageCancelRunnable(StorageWindowController parent) {
		this.controller = parent;
	}

	@Override
	public void run() {
		((FiiNote)controller.activity).reload();
	}
}
