/*
 * Posted Runnable that shows the category manager at AppSettings.currentBook, passing true for
 * both of its flags.
 */
package com.selrara.fiinote.editor;

import com.selrara.fiinote.storage.AppSettings;

final class OpenCurrentNoteTask implements Runnable {

    final FiiNote note;

    OpenCurrentNoteTask(FiiNote note) {
        this.note = note;
    }

    @Override
    public final void run() {
        note.categoryManager.show(AppSettings.currentBook, true, true);
    }

}
