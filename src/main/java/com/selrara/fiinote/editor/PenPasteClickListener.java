/*
 * On click, pastes through the note's clipboardController and then dismisses the pen popup.
 */
package com.selrara.fiinote.editor;

import android.view.View;

final class PenPasteClickListener implements View.OnClickListener
{
    final PenPopupMenu pen;
    final FiiNote note;
    
    PenPasteClickListener(final PenPopupMenu pen, final FiiNote note) {
        this.pen = pen;
        this.note = note;
    }
    
    @Override
    public final void onClick(final View view) {
        this.note.clipboardController.paste();
        this.pen.dismiss();
    }
}
