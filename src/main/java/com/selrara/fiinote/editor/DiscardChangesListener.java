/*
 * Dialog button handler that calls moveToTrash(false) on the note; unlike its sibling handlers, it
 * does not cancel the dialog itself.
 */
package com.selrara.fiinote.editor;

import android.content.DialogInterface;

final class DiscardChangesListener implements DialogInterface.OnClickListener {
    final FiiNote note;

    DiscardChangesListener(FiiNote fiiNote) {
        this.note = fiiNote;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.note.moveToTrash(false);
    }
}
