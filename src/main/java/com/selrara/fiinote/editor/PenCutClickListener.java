/*
 * On click, calls setLocked(false) on the note and then dismisses the pen popup; the clicked view
 * is not used.
 */
package com.selrara.fiinote.editor;

import android.view.View;

final class PenCutClickListener implements View.OnClickListener
{
    final PenPopupMenu pen;
    final FiiNote note;
    
    PenCutClickListener(final PenPopupMenu pen, final FiiNote note) {
        this.pen = pen;
        this.note = note;
    }
    
    @Override
    public final void onClick(final View view) {
        this.note.setLocked(false);
        this.pen.dismiss();
    }
}
