/*
 * Toggles the note into or out of selection mode through toggleSelectMode, then closes the pen
 * popup.
 */
package com.selrara.fiinote.editor;

import android.view.View;

final class PenSelectClickListener implements View.OnClickListener
{
    final PenPopupMenu pen;
    
    PenSelectClickListener(final PenPopupMenu pen) {
        this.pen = pen;
    }
    
    @Override
    public final void onClick(final View view) {
        this.pen.toggleSelectMode();
        this.pen.dismiss();
    }
}
