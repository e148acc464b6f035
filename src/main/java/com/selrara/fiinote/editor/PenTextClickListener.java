/*
 * Toggles the text-box mode through toggleTextBox, then closes the pen popup.
 */
package com.selrara.fiinote.editor;

import android.view.View;

final class PenTextClickListener implements View.OnClickListener
{
    final PenPopupMenu pen;
    
    PenTextClickListener(final PenPopupMenu pen) {
        this.pen = pen;
    }
    
    @Override
    public final void onClick(final View view) {
        this.pen.toggleTextBox();
        this.pen.dismiss();
    }
}
