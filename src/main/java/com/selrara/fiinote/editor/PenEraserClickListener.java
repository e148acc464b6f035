package com.selrara.fiinote.editor;

import android.view.View;

final class PenEraserClickListener implements View.OnClickListener
{
    final PenPopupMenu pen;

    PenEraserClickListener(final PenPopupMenu pen) {
        this.pen = pen;
    }

    @Override
    public final void onClick(final View view) {
        // The popup stays open so the eraser state shows on its button.
        this.pen.toggleEraser();
    }
}
