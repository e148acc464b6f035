/*
 * Callbacks ViewportCache uses to paint a tile background onto a canvas and to repaint clipped
 * regions of its buffer.
 */
package com.selrara.fiinote.editor.render;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

public interface TileDrawer
{
    void drawTile(Canvas canvas,int x,int y,float scale,Matrix m);
    boolean drawTileClipped(Canvas canvas,int x,int y,float scale,boolean moveMode,RectF clipA,RectF clipB);
}
