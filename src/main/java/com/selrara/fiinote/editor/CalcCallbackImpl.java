package com.selrara.fiinote.editor;

import com.selrara.fiinote.editor.core.calc.CalcText;
import com.selrara.fiinote.editor.core.calc.TimerCallback;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteItem;

final class CalcCallbackImpl implements TimerCallback {
    final FiiNote note;

    CalcCallbackImpl(FiiNote note) {
        this.note = note;
    }

    @Override
    public final void run() {
        NoteItem item = AppSettings.currentNote;
        // Runs only for a non-empty note in mode 6, mode 0 or an editable mode, and only when
        // text is the same object as shownText.
        if (item != null && item.text != null && item.text.length() > 0 && !(!(this.note.currentMode == 6 || this.note.currentMode == 0 || ViewModeUtils.isTextMode(this.note.currentMode)) || item.text != item.shownText)) {
            // Evaluation restarts from position 0 on every run.
            this.note.editor.calculator.context.size = 0;
            this.note.calcState = CalcText.evaluate(this.note, item.text, this.note.editor.calculator.context).recycle();
            this.note.editor.invalidate();
            this.note.refreshTitle();
        }
    }

    /**
     * The callback counts as active only while autoHide is on and the note is not read-only.
     */
    @Override
    public final boolean isActive() {
        return this.note.autoHide && !this.note.readOnly;
    }
}
