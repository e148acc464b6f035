/*
 * Posted by EditorFocusListener to show the soft keyboard for the table edit box, with 0 passed as
 * the showSoftInput flags.
 */
package com.selrara.fiinote.editor;

final class ShowSoftInputTask implements Runnable {

    final EditorFocusListener owner;

    ShowSoftInputTask(EditorFocusListener owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.note.inputMethodManager.showSoftInput(owner.note.editor.tableEditor.editBox, 0);
    }

}
