/*
 * On click, saves the editor state with saveState(true) and then finishes the activity, so the
 * save runs while the editor is still alive.
 */
package com.selrara.fiinote.editor;

import android.content.DialogInterface;

final class ExitDialogListener implements DialogInterface.OnClickListener {
    final FiiNote note;

    ExitDialogListener(FiiNote note) {
        this.note = note;
    }

    @Override
    public final void onClick(DialogInterface dlg, int which) {
        note.saveState(true);
        note.finish();
    }
}
