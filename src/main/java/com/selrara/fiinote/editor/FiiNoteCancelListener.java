/*
 * Cancel listener bound to a FiiNote screen; cancelling the dialog it is attached to does nothing.
 */
package com.selrara.fiinote.editor;

import android.content.DialogInterface;

final class FiiNoteCancelListener implements DialogInterface.OnCancelListener {
    final FiiNote note;
    FiiNoteCancelListener(FiiNote note) {
        this.note = note;
    }
	@Override
	public final void onCancel(DialogInterface dialog) {
	}
}
