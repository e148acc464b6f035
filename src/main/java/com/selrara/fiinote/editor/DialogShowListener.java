/*
 * Wires the device list and the reload button once the dialog is showing, because its buttons
 * exist only then.
 */
package com.selrara.fiinote.editor;

import android.content.DialogInterface;

final class DialogShowListener implements DialogInterface.OnShowListener {
	final PcSendDialog owner;
	DialogShowListener(PcSendDialog _owner) {
		owner = _owner;
	}

	@Override
	public final void onShow(DialogInterface paramDialogInterface) {
		owner.setupDialogViews();
	}
}
