/*
 * Clears the editor's returnPath and only then calls refreshNavigation, so the refresh sees the
 * cleared value.
 */
package com.selrara.fiinote.editor;

final class ClearSelectionTask implements Runnable {

    final FiiNote note;

    ClearSelectionTask(FiiNote note) {
        this.note = note;
    }

    @Override
    public final void run() {
        note.returnPath = null;
        note.refreshNavigation();
    }
}
