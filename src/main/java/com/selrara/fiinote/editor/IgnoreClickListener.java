/*
 * Does nothing, because device taps are handled by the listener that setupDialogViews installs on
 * the list.
 */
package com.selrara.fiinote.editor;

import android.content.DialogInterface;

final class IgnoreClickListener implements DialogInterface.OnClickListener {
	final PcSendDialog owner;

	IgnoreClickListener(PcSendDialog _owner) {
		owner = _owner;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
	}
}
