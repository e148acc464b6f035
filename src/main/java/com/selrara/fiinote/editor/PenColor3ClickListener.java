/*
 * Applies colour slot 102 (the third cube) through applyPenColor, which recolours selected text or
 * switches the pen mode. Passing the tapped view lets it detect a cube that is already selected.
 * The popup then closes.
 */
package com.selrara.fiinote.editor;

import android.view.View;

final class PenColor3ClickListener implements View.OnClickListener
{
    final PenPopupMenu pen;
    final FiiNote note;
    
    PenColor3ClickListener(final PenPopupMenu pen, final FiiNote note) {
        this.pen = pen;
        this.note = note;
    }
    
    @Override
    public final void onClick(final View view) {
        this.pen.applyPenColor(view, 102, this.note.colorPicker.getColor(102));
        this.pen.dismiss();
    }
}
