/*
 * Click handler for the list-mode popup's copy icon: it asks the editor's block handler to copy
 * the block, and leaves the popup open where it is.
 */
package com.selrara.fiinote.editor.core;

import android.view.View;

import com.selrara.fiinote.editor.FiiNote;

/**
 * Popup "copy" click listener.
 */
final class CopyClickListener implements View.OnClickListener {
    final FiiNote note;
    final ListModePopup popup;

    CopyClickListener(ListModePopup listModePopup, FiiNote note) {
        this.popup = listModePopup;
        this.note = note;
    }

    @Override
    public final void onClick(View v) {
        note.editor.blockHandler.copy();
    }
}
