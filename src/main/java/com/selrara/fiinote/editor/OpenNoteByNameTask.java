/*
 * Opens a page named by a path of the form id or id+position, looked up in the store for the
 * current book. Paths with more than one '+' and missing or deleted pages are ignored. If the page
 * is already current, a position selects that item in place, and no position reopens the page only
 * when forceOpen is set. Otherwise the previous page is linked to the new one and openPage runs.
 * The activity stack is then cleaned for books outside the notes path, and pages that are modified
 * or not blank are reported.
 */
package com.selrara.fiinote.editor;

import com.selrara.fiinote.storage.ActivityCleaner;
import com.selrara.fiinote.storage.ActivityHelper;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.NoteEntry;
import com.selrara.fiinote.widgets.ViewUtils;

final class OpenNoteByNameTask implements Runnable {

    final boolean forceOpen;

    final String path;

    final boolean replace;

    final FiiNote note;

    final boolean setCurrent;

    OpenNoteByNameTask(FiiNote note, String path, boolean forceOpen, boolean replace, boolean setCurrent) {
        this.note = note;
        this.path = path;
        this.forceOpen = forceOpen;
        this.replace = replace;
        this.setCurrent = setCurrent;
    }

    @Override
    public final void run() {
        int pos;
        // path is "<page id>" or "<page id>+<item position>"
        String[] array = ViewUtils.split(path, '+');
        if (array.length > 2) {
            return;
        }

        NoteEntry read = NoteStorage.findPage(array[0], NoteStorage.storeFor(AppSettings.currentBook));
        if (read == null || (read != null && read.isDeleted())) {
            return;
        }
        // A position that does not parse becomes -1 and counts as none: "abc+x" gives -1, while
        // "abc+12" gives 12.
        pos = (array.length == 2) ? ViewUtils.parseInt(array[1], -1) : -1;

        if (AppSettings.currentNote != null && array[0].equals(AppSettings.currentNote.id)) {
            // Same page with a position: the item is selected without reopening, unless forceOpen
            // is set or currentMode is -1.
            if (pos != -1 && !forceOpen && note.currentMode != -1) {

                // In modes 5, 3 and 4, key 0 is sent before the item is selected.
                if (note.currentMode == 5 || note.currentMode == 3 || note.currentMode == 4)
                    note.handleKey(0, true);

                note.selectItem(AppSettings.currentNote, pos);

                return;
            } else if (pos == -1) {
                if (forceOpen) {
                    note.openPage(read, 0, -1, null, pos, false, replace);
                }
                return;
            }

        }
        final NoteEntry preNote = (AppSettings.currentNote != null) ? NoteStorage
                .findPage(AppSettings.currentNote.id, NoteStorage.storeFor(AppSettings.currentBook)) : null;
        // setCurrent records the page and book being left as returnPageId and returnPath.
        if (setCurrent && AppSettings.currentNote != null) {
            note.returnPageId = AppSettings.currentNote.id;
            note.returnPath = AppSettings.currentBook;
        }
        if (preNote != null) {
            preNote.setNext(read);
        }

        note.openPage(read, 0, -1, null, pos, false, replace);
        // Checked after openPage, so it tests currentBook as it stands after the page is opened.
        if (!NoteStorage.isNotesPath(AppSettings.currentBook)) {
            ActivityCleaner.clean();
        }
        if (read.modified != 0 || !read.isBlank()) {
            ActivityHelper.onPageOpened(note, read.folder);
        }
    }

}
