/*
 * Runnable that calls refresh on the note's editor when it runs.
 */
package com.selrara.fiinote.editor;

final class RefreshViewTask implements Runnable {
    final FiiNote note;

    RefreshViewTask(FiiNote fiiNote) {
        this.note = fiiNote;
    }

    @Override
    public final void run() {
        this.note.editor.refresh();
    }
}
