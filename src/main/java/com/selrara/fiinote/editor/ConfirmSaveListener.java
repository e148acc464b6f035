/*
 * Dialog button listener that saves the editor's state with saveState(true), whatever button was
 * pressed and without touching the dialog.
 */
package com.selrara.fiinote.editor;

import android.content.DialogInterface;

final class ConfirmSaveListener implements DialogInterface.OnClickListener {

    final FiiNote note;

    ConfirmSaveListener(FiiNote note) {
        this.note = note;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        note.saveState(true);
    }

}
