/*
 * Runnable posted by LinkDialog that asks the input method manager to show the soft keyboard for
 * the link address field, with no show flags.
 */
package com.selrara.fiinote.leftmenu;

import com.selrara.fiinote.editor.FiiNote;

final class ShowKeyboardRunnable implements Runnable {
    final LinkDialog dialog;
    final FiiNote note;

    ShowKeyboardRunnable(LinkDialog dialog, FiiNote note) {
        this.dialog = dialog;
        this.note = note;
    }

    @Override
    public final void run() {
        this.note.inputMethodManager.showSoftInput(this.dialog.textField, 0);
    }
}
