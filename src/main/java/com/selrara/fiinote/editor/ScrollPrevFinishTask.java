/*
 * Runs when a scroll started by ScrollPrevNoteTask ends. It opens that task's target with 1 as
 * openPage's second argument and reports the page to ActivityHelper unless it is unmodified and
 * blank.
 */
package com.selrara.fiinote.editor;

import com.selrara.fiinote.storage.ActivityHelper;

final class ScrollPrevFinishTask implements Runnable {

    final ScrollPrevNoteTask parent;

    ScrollPrevFinishTask(ScrollPrevNoteTask parent) {
        this.parent = parent;
    }

    @Override
    public final void run() {
        parent.note.openPage(parent.target, 1, -1, null, -1, false, true);
        if (parent.target.modified != 0 || !parent.target.isBlank()) {
            ActivityHelper.onPageOpened(parent.note, parent.target.folder);
        }
    }

}
