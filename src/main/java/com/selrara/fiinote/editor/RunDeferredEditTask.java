/*
 * Runnable that makes the editor's document apply its pending changes when it runs.
 */
package com.selrara.fiinote.editor;

final class RunDeferredEditTask implements Runnable {
    final FiiNote note;

    RunDeferredEditTask(FiiNote fiiNote) {
        this.note = fiiNote;
    }

    @Override
    public final void run() {
        this.note.editor.document.applyPending();
    }
}
