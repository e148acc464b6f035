package com.selrara.fiinote.commonviews;

import android.view.View;

import com.selrara.fiinote.R;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.StoragePaths;

/**
 * Moves the notes to the checked location when it differs from the one in use: 0 private, 1
 * public. The external card (2) is not supported and only closes the window.
 */
final class StorageOkClickListener implements View.OnClickListener {
	final StorageWindowController controller;

	StorageOkClickListener(StorageWindowController parent) {
		this.controller = parent;
	}

	@Override
	public void onClick(View v) {
		int checked = controller.radioGroup.getCheckedRadioButtonId();
		int target = checked == R.id.priv_save ? 0 : checked == R.id.pub_save ? 1 : 2;
		AppSettings.setHelpStorage(false);
		controller.hide();
		if (target == 2 || target == StoragePaths.resolveStorageMode(true))
			return;
		if (target == 1)
			StoragePaths.moveHomeToExternal(controller.activity);
		else
			StoragePaths.moveExternalToDir(controller.activity, StoragePaths.getHomeDir(controller.activity));
	}
}
