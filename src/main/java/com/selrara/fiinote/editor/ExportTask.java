/*
 * Runnable that calls NoteStorage.exportNotes with the note held by the ExportConfirmListener that
 * created it.
 */
package com.selrara.fiinote.editor;

import com.selrara.fiinote.storage.NoteStorage;

final class ExportTask implements Runnable {
    final ExportConfirmListener parent;

    ExportTask(ExportConfirmListener listener) {
        this.parent = listener;
    }

    @Override
    public final void run() {
        NoteStorage.exportNotes(this.parent.note);
    }
}
