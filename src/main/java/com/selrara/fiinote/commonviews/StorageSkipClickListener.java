package com.selrara.fiinote.commonviews;

import android.view.View;

import com.selrara.fiinote.storage.AppSettings;

/**
 * Leaves the notes where they are and closes the storage window.
 */
final class StorageSkipClickListener implements View.OnClickListener {
	final StorageWindowController controller;

	StorageSkipClickListener(StorageWindowController parent) {
		this.controller = parent;
	}

	@Override
	public void onClick(View v) {
		AppSettings.setHelpStorage(false);
		controller.hide();
	}
}
