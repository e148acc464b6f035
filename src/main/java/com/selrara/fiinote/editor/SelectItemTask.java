package com.selrara.fiinote.editor;

import com.selrara.fiinote.text.LineSpan;

final class SelectItemTask implements Runnable {
    final FiiNote note;

    final LineSpan[] items;

    SelectItemTask(FiiNote fiiNote, LineSpan[] spans) {
        this.note = fiiNote;
        this.items = spans;
    }

    @Override
    public final void run() {
        // note.editorState is read when the task runs, not when it is created, and must index into
        // items.
        this.note.editor.document.select(this.items[this.note.editorState]);
    }
}
