package com.selrara.fiinote.editor;

import android.text.Layout;

/**
 * Posted by FiiNote.runLater: puts the caret back at a text offset once the page is laid out.
 */
final class RunLaterTask implements Runnable {
    final FiiNote note;
    final boolean keepText;
    final int line;
    final int cursor;
    final int x;

    RunLaterTask(FiiNote note, boolean keepText, int line, int cursor, int x) {
        this.note = note;
        this.keepText = keepText;
        this.line = line;
        this.cursor = cursor;
        this.x = x;
    }

    @Override
    public final void run() {
        // A negative cursor means the offset under x on the given line; offsets past the end go
        // to the end.
        int pos = cursor;
        Layout layout = note.editor.getLayout();
        if (pos < 0 && layout != null && line >= 0 && line < layout.getLineCount())
            pos = layout.getOffsetForHorizontal(line, x);
        pos = Math.min(pos, note.editor.getText().length());
        if (pos >= 0) {
            note.editor.setSelection(pos);
            if (!keepText)
                note.editor.bringPointIntoView(pos);
        }
        note.editor.invalidate();
    }
}
