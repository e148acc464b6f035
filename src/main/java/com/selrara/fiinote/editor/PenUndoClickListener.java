/*
 * Undoes one step, either in the selection editor's recorder while a selection is being edited or
 * in the note's historyManager otherwise. It then either closes the popup or updates the undo and
 * redo buttons.
 */
package com.selrara.fiinote.editor;

import android.view.View;

import com.selrara.fiinote.widgets.ViewUtils;

final class PenUndoClickListener implements View.OnClickListener
{
    final PenPopupMenu pen;
    final FiiNote note;
    
    PenUndoClickListener(final PenPopupMenu pen, final FiiNote note) {
        this.pen = pen;
        this.note = note;
    }
    
    @Override
    public final void onClick(final View view) {
        (this.note.editor.selection.isEditing() ? this.note.editor.selection.editor.recorder : this.note.historyManager).undo();
        final boolean canUndo = (this.note.editor.selection.isEditing() ? this.note.editor.selection.editor.recorder : this.note.historyManager).canUndo();
        // On a fresh popup with a single undo available, canUndo becomes false while modified is
        // still false, so the popup closes. Once a step has been taken and modified is set, it
        // stays open.
        if (!canUndo && !this.pen.modified) {
            this.pen.dismiss();
        }
        else {
            ViewUtils.setEnabled(this.pen.undoButton, canUndo);
            ViewUtils.setEnabled(this.pen.redoButton, (this.note.editor.selection.isEditing() ? this.note.editor.selection.editor.recorder : this.note.historyManager).canRedo());
            this.pen.textButton.setSelected(this.note.currentMode == 5);
            this.pen.modified = true;
        }
    }
}
