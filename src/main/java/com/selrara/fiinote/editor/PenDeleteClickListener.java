/*
 * Deletes the current selection from the pen popup, trying a text deletion first when text editing
 * is active.
 */
package com.selrara.fiinote.editor;

import android.view.View;

final class PenDeleteClickListener implements View.OnClickListener
{
    final PenPopupMenu pen;
    final FiiNote note;
    
    PenDeleteClickListener(final PenPopupMenu pen, final FiiNote note) {
        this.pen = pen;
        this.note = note;
    }
    
    @Override
    public final void onClick(final View view) {
        // setPenActive(true) runs before the popup closes and before either delete path, whichever
        // one is taken.
        this.note.setPenActive(true);
        this.pen.dismiss();
        // deleteSelected(true) runs when neither text mode nor mode 5 with a visible table edit
        // box is active, or when deleteSelectedText returns false.
        if (!ViewModeUtils.isTextMode(this.note.currentMode) && (this.note.currentMode != 5 || this.note.editor.tableEditor.editBox.getVisibility() != View.VISIBLE) || !this.note.editor.drawer.deleteSelectedText()) {
            this.note.deleteSelected(true);
        }
    }
}
