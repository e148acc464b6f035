/*
 * Applies colour slot 100 (the first cube) through applyPenColor, which recolours selected text or
 * switches the pen mode. Passing the tapped view lets it detect a cube that is already selected.
 * The popup then closes.
 */
package com.selrara.fiinote.editor;

import android.view.View;

final class PenColor1ClickListener implements View.OnClickListener
{
    final PenPopupMenu pen;
    final FiiNote note;
    
    PenColor1ClickListener(final PenPopupMenu pen, final FiiNote note) {
        this.pen = pen;
        this.note = note;
    }
    
    @Override
    public final void onClick(final View view) {
        this.pen.applyPenColor(view, 100, this.note.colorPicker.getColor(100));
        this.pen.dismiss();
    }
}
