/*
 * Canvas that marks the count returned by the first save() while no mark is held. restoreMarked
 * can then unwind everything saved since that point in one call. Restoring to or below the mark
 * clears it. clipUnbounded makes reported clip bounds open downward.
 */
package com.selrara.fiinote.editor.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

public final class SaveTrackingCanvas extends Canvas {
    public SaveTrackingCanvas(Bitmap bitmap)
    {
        super(bitmap);
    }

    private int markedSaveCount = -1;

    public final void restoreMarked() {
        if(markedSaveCount != -1){
            // Restores only for a positive mark with a deeper stack, and clears the mark in every
            // case.
            if(markedSaveCount > 0 && this.getSaveCount() > markedSaveCount){
                super.restoreToCount(markedSaveCount);
            }
            markedSaveCount = -1;
        }
    }

    public boolean clipUnbounded;

    @Override
    public boolean getClipBounds(Rect bounds)
    {
        boolean result = super.getClipBounds(bounds);
        if(this.clipUnbounded && result)
        {
            // Only when super reports a non-empty clip. The bottom becomes Integer.MAX_VALUE, so
            // everything below the top counts as visible.
            bounds.bottom = Integer.MAX_VALUE;
            result = true;
        }
        return result;
    }

    @Override
    public void restore()
    {
        super.restore();
    }

    @Override
    public void restoreToCount(int count)
    {
        if(count <= markedSaveCount)
        {
            markedSaveCount = -1;
        }
        super.restoreToCount(count);
    }

    @Override
    public int save()
    {
        int count = super.save();
        if(markedSaveCount == -1){
            markedSaveCount = count;
        }
        return count;
    }
}
