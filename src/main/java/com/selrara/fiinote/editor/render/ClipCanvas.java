/*
 * Bitmap canvas whose getClipBounds reports a rectangle set by setClipRect in place of the real
 * clip. A null rectangle restores the normal answer.
 */
package com.selrara.fiinote.editor.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

final class ClipCanvas extends Canvas {
    private Rect clipRect;

    public ClipCanvas(Bitmap bitmap)
    {
        super(bitmap);
    }

    public final void setClipRect(Rect clipRect)
    {
        this.clipRect = clipRect;
    }

    @Override
    public final boolean getClipBounds(Rect bounds) {
        if(this.clipRect == null) {
            return super.getClipBounds(bounds);
        }
        bounds.set(this.clipRect);
        return true;
    }
}
