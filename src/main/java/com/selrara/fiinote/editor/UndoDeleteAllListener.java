/*
 * Undo action for the clear-all message: hides the top menu and restores what the document
 * recorded as deleted.
 */
package com.selrara.fiinote.editor;

import android.view.View;

final class UndoDeleteAllListener implements View.OnClickListener {
    final ClearAllClickListener parent;

    UndoDeleteAllListener(ClearAllClickListener listener) {
        this.parent = listener;
    }

    @Override
    public final void onClick(View view) {
        this.parent.note.topMenu.hide();
        this.parent.note.editor.document.restoreDeleted();
    }
}
