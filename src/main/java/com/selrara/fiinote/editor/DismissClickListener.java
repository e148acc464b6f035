/*
 * Handles the negative button by calling cancel() rather than dismiss(), so the cancel listener
 * runs, stops workers and closes the activity.
 */
package com.selrara.fiinote.editor;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
	final PcSendDialog owner;

	DismissClickListener(PcSendDialog _owner) {
		owner = _owner;
	}

	@Override
	public final void onClick(DialogInterface diag, int which) {
		owner.dialog.cancel();
	}
}
