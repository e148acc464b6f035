/*
 * Opens the book holding the page with the given id and shows a page from it. The id is looked up
 * in the current book's store, and a missing or deleted page ends the task. Otherwise the current
 * page and book become the return point and the current book switches to the page's folder. The
 * note with that id in that folder is opened, or a new note is created there when createNew is set
 * or none is found.
 */
package com.selrara.fiinote.editor;

import com.selrara.fiinote.storage.ActivityCleaner;
import com.selrara.fiinote.storage.ActivityHelper;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.BookHandle;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.NoteEntry;

final class OpenNoteTask implements Runnable {

    final boolean createNew;

    final String path;

    final FiiNote note;

    OpenNoteTask(FiiNote note, String path, boolean createNew) {
        this.note = note;
        this.path = path;
        this.createNew = createNew;
    }

    @Override
    public final void run() {
        NoteEntry read = NoteStorage.findPage(path, NoteStorage.storeFor(AppSettings.currentBook));
        if (read == null || (read != null && read.isDeleted())) {
            return;
        }

        if (AppSettings.currentNote != null) {
            note.returnPageId = AppSettings.currentNote.id;
            note.returnPath = AppSettings.currentBook;
        }
        AppSettings.setCurrentBook(read.folder);
        BookHandle store = NoteStorage.storeFor(read.folder);
        NoteEntry page = createNew ? null : store.findNote(NoteStorage.pathTail(read.folder), path);
        if (page == null) {
            page = store.createNote(note, NoteStorage.pathTail(read.folder), null, 0);
        }
        note.openPage(page, 0, -1, null, -1, false, true);
        // currentBook here is the page's folder, which was set above.
        if (!NoteStorage.isNotesPath(AppSettings.currentBook)) {
            ActivityCleaner.clean();
        }

        if (page.modified != 0 || !page.isBlank()) {
            ActivityHelper.onPageOpened(note, page.folder);
        }
    }

}
