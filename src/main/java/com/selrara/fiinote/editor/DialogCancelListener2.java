/*
 * Runs on cancel, from the back key or the negative button: it stops every worker through exit()
 * and closes the hosting activity.
 */
package com.selrara.fiinote.editor;

import android.content.DialogInterface;

final class DialogCancelListener2 implements DialogInterface.OnCancelListener {
	final PcSendDialog owner;

	DialogCancelListener2(PcSendDialog _owner) {
		owner = _owner;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		owner.exit();
		owner.activity.finish();
	}
}
