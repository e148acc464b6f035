/*
 * Handles the reload button through the button's own view listener, so a tap searches again
 * without closing the dialog.
 */
package com.selrara.fiinote.editor;

import android.view.View;

final class ReloadClickListener2 implements View.OnClickListener {
	final PcSendDialog owner;

	ReloadClickListener2(PcSendDialog _owner) {
		owner = _owner;
	}

	@Override
	public final void onClick(View v) {
		owner.reloadDevices();
	}
}
