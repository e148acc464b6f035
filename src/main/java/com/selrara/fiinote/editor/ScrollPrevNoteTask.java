/*
 * Moves to a preceding page. It stores the target in AppSettings.previousEntry, closes the frame's
 * menu and drops an unsaved blank last page from the target's store. It then scrolls the frame
 * left and opens the target when the scroll ends, or at once when no scroll is needed.
 */
package com.selrara.fiinote.editor;

import com.selrara.fiinote.storage.ActivityHelper;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.BookHandle;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.NoteEntry;

final class ScrollPrevNoteTask implements Runnable {

    final FiiNote note;

    final NoteEntry target;

    final int mode;

    ScrollPrevNoteTask(FiiNote note, NoteEntry target, int mode) {
        this.note = note;
        this.target = target;
        this.mode = mode;
    }

    @Override
    public final void run() {
        AppSettings.previousEntry = target;

        if (note.pageScrollFrame.isOpen()) {
            note.pageScrollFrame.closeMenu(false);
        }

        BookHandle store = NoteStorage.storeFor(target.folder);
        String curr = target.id;

        // drop the store's last page when it was never saved and is not the target
        synchronized (NoteStorage.lock) {
            // NoteStorage.lock is held while pages, order and folders change and are saved; a
            // blank target page is kept because its id is excluded.
            if (store.order.tail != null && ((NoteEntry) store.order.tail).modified == 0
                    && ((NoteEntry) store.order.tail).isBlank()
                    && !((NoteEntry) store.order.tail).id.equals(curr)) {
                NoteEntry last = (NoteEntry) store.order.tail;
                // The page leaves both the pages map and the order list, and folders are rebuilt
                // from those before the store is saved and listeners are notified.
                store.pages.remove(last.id);

                store.order.remove(last);
                store.rebuildFolders();
                store.save(note);
                store.notifyChanged(note, NoteStorage.pathTail(last.folder));
            }
        }

        int start = note.pageScrollFrame.getScrollX();
        // The scroll ends half a width to the left of 0: width 1080 and scrollX 0 give -540, and
        // an odd width such as 1081 also gives -540 through integer division.
        int offset = (int) (-note.pageScrollFrame.getWidth() / 2 - start);
        if (offset != 0) {

            note.startScroll(start, offset, mode);

            note.editor.invalidate();

            note.pageScrollFrame.setOnScrollEnd(new ScrollPrevFinishTask(this));

        } else {
            note.openPage(target, 0, -1, null, -1, false, true);
            if (target.modified != 0 || !target.isBlank()) {
                ActivityHelper.onPageOpened(note, this.target.folder);
            }
        }

    }

}
