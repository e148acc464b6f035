/*
 * Clears the changed state kept by NoteStorage, then hides both top menus; the editor document is
 * not touched here.
 */
package com.selrara.fiinote.editor;

import android.view.View;

import com.selrara.fiinote.storage.NoteStorage;

final class ResetDocumentListener implements View.OnClickListener {
    final FiiNote note;

    ResetDocumentListener(FiiNote fiiNote) {
        this.note = fiiNote;
    }

    @Override
    public final void onClick(View view) {
        NoteStorage.clearChanged();
        this.note.topMenu3.hide();
        this.note.topMenu.hide();
    }
}
