/*
 * Does nothing; it only makes the builder create the positive button, whose clicks
 * setupDialogViews then reroutes.
 */
package com.selrara.fiinote.editor;

import android.content.DialogInterface;

final class NoOpClickListener implements DialogInterface.OnClickListener {
	final PcSendDialog owner;

	NoOpClickListener(PcSendDialog _owner) {
		owner = _owner;
	}

	@Override
	public final void onClick(DialogInterface paramDialogInterface,
			int paramInt) {
	}
}
