/*
 * Clears the editor document, resets the scroll position and redraws. It then shows a five-second
 * undo message when the document reports deletions.
 */
package com.selrara.fiinote.editor;

import android.view.View;

import com.selrara.fiinote.R;

final class ClearAllClickListener implements View.OnClickListener {
    final FiiNote note;

    ClearAllClickListener(FiiNote fiiNote) {
        this.note = fiiNote;
    }

    @Override
    public final void onClick(View view) {
        this.note.topMenu.hide();
        this.note.editor.document.clearAll();
        this.note.editor.scrollController.resetPosition();
        this.note.editor.invalidate();
        // When hasDeleted is false no undo prompt appears. UndoDeleteAllListener reaches the note
        // through this listener.
        if (this.note.editor.document.hasDeleted()) {
            this.note.topMenu.showMessageTimed(this.note.getString(R.string.prompt_delete_all), new UndoDeleteAllListener(this), 5000, false);
        }
    }
}
