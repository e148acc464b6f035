/*
 * Moves to a following page by scrolling the page frame and opening the target when the scroll
 * ends. It stores the target in AppSettings.nextEntry, closes the frame's menu and scrolls by the
 * frame width minus the current x, plus 20 density-scaled pixels. When that distance is zero, the
 * page opens at once instead.
 */
package com.selrara.fiinote.editor;

import com.selrara.fiinote.storage.ActivityHelper;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteEntry;

final class ScrollOpenNoteTask implements Runnable {

    final FiiNote note;

    final NoteEntry target;

    final int mode;

    ScrollOpenNoteTask(FiiNote note, NoteEntry target, int mode) {
        this.note = note;
        this.target = target;
        this.mode = mode;
    }

    @Override
    public final void run() {
        // nextEntry is set before editing stops or scrolling starts.
        AppSettings.nextEntry = target;
        if (note.pageScrollFrame.isOpen()) {
            note.pageScrollFrame.closeMenu(false);
        }

        int start = note.pageScrollFrame.getScrollX();
        // For example, width 1080, scrollX 0 and density 2 give an offset of 1080 + 40 = 1120.
        int offset = (int) (note.pageScrollFrame.getWidth() - start + 20 * AppSettings.density);

        if (offset != 0) {

            note.startScroll(start, offset, mode);

            note.editor.invalidate();

            note.pageScrollFrame.setOnScrollEnd(new ScrollOpenFinishTask(this));
        } else {
            note.openPage(target, 0, -1, null, -1, false, true);
            if (target.modified != 0 || !target.isBlank()) {
                ActivityHelper.onPageOpened(note, this.target.folder);
            }
        }

    }

}
