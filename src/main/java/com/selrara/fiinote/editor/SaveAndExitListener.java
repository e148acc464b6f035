/*
 * Refreshes NoteStorage, then saves the note's state, then finishes the activity, so the save
 * happens after the storage refresh.
 */
package com.selrara.fiinote.editor;

import android.view.View;

import com.selrara.fiinote.storage.NoteStorage;

final class SaveAndExitListener implements View.OnClickListener {
    final FiiNote note;

    SaveAndExitListener(FiiNote fiiNote) {
        this.note = fiiNote;
    }

    @Override
    public final void onClick(View view) {
        NoteStorage.refresh();
        this.note.saveState(true);
        this.note.finish();
    }
}
