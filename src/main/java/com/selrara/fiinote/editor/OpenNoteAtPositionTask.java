/*
 * Opens a page by id at an item position, looking it up in the store for the current book. It
 * returns early when that page is already current and the position is -1, or when the page is
 * missing or deleted. Before opening, the page current at that moment is linked to the new one
 * with setNext. Afterwards the page is reported to ActivityHelper unless it is unmodified and
 * blank.
 */
package com.selrara.fiinote.editor;

import com.selrara.fiinote.storage.ActivityHelper;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.BookHandle;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.NoteEntry;

final class OpenNoteAtPositionTask implements Runnable {

    final FiiNote note;

    final String path;

    final int position;

    final boolean keepMatch;

    final String extra;

    final int extraIndex;

    final boolean highlight;

    OpenNoteAtPositionTask(FiiNote note, String path, int position, String extra, boolean highlight) {
        this.note = note;
        this.path = path;
        this.position = position;

        // This is the only constructor, so keepMatch is always false and run never records
        // returnPageId or returnPath.
        this.keepMatch = false;
        this.extra = extra;
        // extraIndex is fixed at 0 and is passed to openPage along with extra.
        this.extraIndex = 0;
        this.highlight = highlight;
    }

    @Override
    public final void run() {
        if (AppSettings.currentNote != null && path.equals(AppSettings.currentNote.id) && position == -1) {
            return;
        }
        BookHandle store = NoteStorage.storeFor(AppSettings.currentBook);
        NoteEntry read = NoteStorage.findPage(path, store);
        if (read == null || (read != null && read.isDeleted())) {
            return;
        }
        // Looked up before openPage runs, so it is the page that was current when the task
        // started, or null if there was none.
        final NoteEntry preNote = (AppSettings.currentNote != null) ? NoteStorage.findPage(AppSettings.currentNote.id,
                NoteStorage.storeFor(AppSettings.currentBook)) : null;
        if (keepMatch && AppSettings.currentNote != null) {
            note.returnPageId = AppSettings.currentNote.id;
            note.returnPath = AppSettings.currentBook;
        }
        if (preNote != null) {
            preNote.setNext(read);
        }

        note.openPage(read, 0, position, extra, extraIndex, highlight, true);
        if (read.modified != 0 || !read.isBlank()) {
            ActivityHelper.onPageOpened(note, read.folder);
        }
    }

}
