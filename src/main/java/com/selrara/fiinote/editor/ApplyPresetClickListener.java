/*
 * Dialog button handler that applies the editor's input handler with true, but only when the
 * loaded settings report handwrite mode 5, and then cancels the dialog.
 */
package com.selrara.fiinote.editor;

import android.content.DialogInterface;

import com.selrara.fiinote.storage.AppSettings;

final class ApplyPresetClickListener implements DialogInterface.OnClickListener {
    final FiiNote note;

    ApplyPresetClickListener(FiiNote fiiNote) {
        this.note = fiiNote;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        if (AppSettings.load(null).handwriteMode == 5) {
            this.note.editor.inputHandler.apply(true);
        }
        dialogInterface.cancel();
    }
}
