/*
 * Cancel listener that does nothing when its dialog is cancelled; the stored note reference is
 * unused.
 */
package com.selrara.fiinote.editor;

import android.content.DialogInterface;

final class NoOpCancelListener implements DialogInterface.OnCancelListener {
    final FiiNote note;

    NoOpCancelListener(FiiNote fiiNote) {
        this.note = fiiNote;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
    }
}
