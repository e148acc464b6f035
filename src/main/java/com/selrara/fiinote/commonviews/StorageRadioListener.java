/*
 * Recolours the skip button when the storage choice changes: 0xff909090 when the checked option
 * equals the current mode, 0xff00968c otherwise.
 */
package com.selrara.fiinote.commonviews;

import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;

import com.selrara.fiinote.R;

final class StorageRadioListener implements OnCheckedChangeListener {
	final StorageWindowController controller;

	StorageRadioListener(StorageWindowController parent) {
		this.controller = parent;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Any id other than the private or public button, including the external card, is compared
		// with mode 2.
		if (checkedId == R.id.priv_save)
			controller.updateSkipColor(controller.mode == 0 ? false : true);
		else if (checkedId == R.id.pub_save)
			controller.updateSkipColor(controller.mode == 1 ? false : true);
		else
			controller.updateSkipColor(controller.mode == 2 ? false : true);
	}
}
