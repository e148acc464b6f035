/*
 * Runnable that has the color controller select the top menu group's selected button, passing
 * 0.0f.
 */
package com.selrara.fiinote.editor;

final class ScrollTask implements Runnable {
    final ScrollOnTouchListener parent;

    ScrollTask(ScrollOnTouchListener listener) {
        this.parent = listener;
    }

    @Override
    public final void run() {
        this.parent.note.colorController.select(this.parent.note.topMenuController.menuGroup.selectedButton, 0.0f);
    }
}
