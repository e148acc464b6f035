/*
 * On click, calls setLocked(true) on the note and then dismisses the pen popup; the clicked view
 * is not used.
 */
package com.selrara.fiinote.editor;

import android.view.View;

final class PenCopyClickListener implements View.OnClickListener
{
    final PenPopupMenu pen;
    final FiiNote note;
    
    PenCopyClickListener(final PenPopupMenu pen, final FiiNote note) {
        this.pen = pen;
        this.note = note;
    }
    
    @Override
    public final void onClick(final View view) {
        this.note.setLocked(true);
        this.pen.dismiss();
    }
}
