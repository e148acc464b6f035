/*
 * Background half of a delete confirmation: doInBackground calls deleteAll on the trash store with
 * the editor, and onPostExecute shows a long "deleted" toast on the UI side. If the trash is the
 * current book, the editor then moves to a notes book. It opens the last note of the current book
 * name, creating one when there is none, and reports the page to ActivityHelper unless it is
 * unmodified and blank.
 */
package com.selrara.fiinote.editor;

import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.dlg.BackgroundTask;
import com.selrara.fiinote.storage.ActivityHelper;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.BookHandle;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.NoteEntry;

final class DeleteCallback implements BackgroundTask {

    final DeleteConfirmListener listener;

    DeleteCallback(DeleteConfirmListener listener) {
        this.listener = listener;
    }

    @Override
    public final Object doInBackground() {
        BookHandle store = NoteStorage.trashStore();
        store.deleteAll(listener.note);
        return true;
    }

    @Override
    public final void onPostExecute(Object result) {
        listener.note.showToast(R.string.deleted, Toast.LENGTH_LONG);

        // Only while the trash is the current book does the editor switch to a page from the notes
        // store.
        if (NoteStorage.isTrashPath(AppSettings.currentBook)) {
            String currBook = AppSettings.load(null).getCurrentBookName();
            BookHandle store = NoteStorage.notesStore();
            NoteEntry nexte = store.getLastNote(currBook);
            if (nexte == null) {
                // no open page
                if (NoteStorage.isFolderName(currBook)) {
                    // When the book name is a folder, the new note is created under "##all", and
                    // that name is also used for currentBook below.
                    currBook = "##all";
                }
                nexte = store.createNote(listener.note, currBook, null, 0);
            }
            // For example, book name "work" makes currentBook "##notes/work".
            AppSettings.currentBook = "##notes/" + currBook;
            listener.note.openPage(nexte, 0, -1, null, -1, false, true);

            if (nexte.modified != 0 || !nexte.isBlank()) {
                ActivityHelper.onPageOpened(listener.note, nexte.folder);
            }
        }
    }

}
