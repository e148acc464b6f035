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
        // content is the same object as savedContent.
        if (item != null && item.content != null && item.length > 0 && !(!(this.note.currentMode == 6 || this.note.currentMode == 0 || ViewModeUtils.isTextMode(this.note.currentMode)) || item.content != item.savedContent)) {
            // Evaluation restarts from position 0 on every run.
            this.note.editor.calculator.context.position = 0;
            this.note.calcResult = CalcText.evaluate(this.note, item.content, this.note.editor.calculator.context).compute();
            this.note.editor.invalidate();
            this.note.refreshStatus();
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
