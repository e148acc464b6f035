package com.selrara.fiinote.editor.topmenu;

import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.capture.ImageExporter;

final class ExportRunnable implements Runnable {
    final SelectionActionCallback parent;

    ExportRunnable(SelectionActionCallback callback) {
        parent = callback;
    }

    /**
     * The current time in milliseconds is passed as a string, so each run gets a new value unless
     * two runs fall in the same millisecond. Only the current file is exported.
     */
    public final void run() {
        // What the editor shows is saved first: the image is made from the saved page.
        parent.scrollView.activity.saveState(true);
        (new ImageExporter()).exportToFile(parent.scrollView.activity, null, "" + System.currentTimeMillis(), NoteStorage.storeFor(AppSettings.currentNote.folder), new String[]{AppSettings.currentNote.id}, true, false, true, true, true, 0, 0, true);
    }
}
