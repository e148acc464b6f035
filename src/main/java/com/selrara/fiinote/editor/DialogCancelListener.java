/*
 * Dialog button handler that only cancels its dialog; the stored note reference is never read.
 */
package com.selrara.fiinote.editor;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnClickListener {
    final FiiNote note;

    DialogCancelListener(FiiNote fiiNote) {
        this.note = fiiNote;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
    }
}
