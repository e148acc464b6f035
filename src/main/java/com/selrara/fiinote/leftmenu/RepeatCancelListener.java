package com.selrara.fiinote.leftmenu;

import android.content.DialogInterface;

/**
 * Cancel in the repeat dialog keeps the days as they were.
 */
final class RepeatCancelListener implements DialogInterface.OnClickListener {
	final RepeatDialogClickListener parent;

	RepeatCancelListener(RepeatDialogClickListener parent) {
		this.parent = parent;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
