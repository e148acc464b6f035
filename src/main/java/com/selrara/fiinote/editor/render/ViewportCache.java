/*
 * Keeps an off-screen buffer of the visible page region and draws it onto the screen canvas over a
 * tile background from a TileDrawer. draw compares the requested origin and scale with the cached
 * lastX, lastY and scale. It then draws the buffer as it stands, stretches it for a zoom change,
 * shifts its contents and repaints only the exposed strips, or repaints it whole. addDirty
 * collects regions that force a clipped repaint on the next draw, and reset forces a full one.
 * init must run first, because it supplies the drawer, buffer, canvas and pool that draw uses.
 */
package com.selrara.fiinote.editor.render;

import com.selrara.fiinote.capture.BitmapPool;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;

import com.selrara.fiinote.storage.ThemeColors;

public final class ViewportCache
{
    /**
     * Page coordinates of the buffer's top-left, at the scale the buffer was drawn with.
     */
    private int lastX = Integer.MIN_VALUE,lastY = Integer.MIN_VALUE;        
    private Matrix m = new Matrix();
    private float scale;
    /**
     * Set when a scale change was shown by stretching the old buffer, which then still needs a
     * true repaint.
     */
    private boolean needsRedraw;
    
    public boolean valid;
    private Bitmap buffer;
    private Canvas bufferCanvas;
    /**
     * True while clipRectA holds the union of dirty rectangles from addDirty.
     */
    private boolean clipPending = false;
    
    private Path clipPath = new Path();
    private RectF clipRectA = new RectF();
    private RectF clipRectB = new RectF();

    private BitmapPool pool;
    private TileDrawer renderer;

    public Bitmap draw(Canvas canvas,int x,int y,float scale,boolean invalidate,boolean quickRedraw,boolean allowScrollQuick,int pageWidth,int pageHeight,float pad,float left,boolean allowCompress)
    {
        // Negative origins are clamped to 0, so the buffer never starts above or left of the page.
        if (x < 0) x = 0;
        if (y < 0) y = 0;
        Bitmap r = null;
        // Ratio of the requested scale to the buffer's; e.g. a buffer at 1 and a request at 2 give
        // 2.
        float s = scale / this.scale;
        
        // The quick path needs a valid buffer and no dirty region, plus either quickRedraw or a
        // zoom-in whose origin is exactly the old one scaled by s.
        if (valid && (quickRedraw || ((allowScrollQuick && s > 1) && y == lastY * s && x == lastX * s)) && !clipPending)
        {
            // On a scale change the old buffer is drawn stretched by s at its scaled origin over a
            // fresh tile, and the buffer stays stale for a later repaint. With lastX 100 and s 2
            // it lands at 200 plus pad.
            if (this.scale != scale) 
            {
                needsRedraw = true;
                m.setTranslate(x + pad, y + left);
                renderer.drawTile(canvas,x,y,scale,m);

                m.setTranslate(lastX*s + pad, lastY*s + left);
                m.preScale(s, s);
                canvas.drawBitmap(buffer, m, ThemeColors.bitmapFilterPaint);              
                return r;
            }
            else invalidate = true;
        }

        // The cached origin is carried into the new scale, and the compound assignment truncates;
        // e.g. 101 * 1.5 stores 151.
        lastX *= s;
        lastY *= s;
        
        // The buffer is refreshed on a move, a scale change, a pending stretch repaint without
        // invalidate, an invalid buffer or a dirty region. Otherwise it is drawn as it is at the
        // end.
        if (y != lastY || this.scale != scale || x != lastX || (!invalidate && needsRedraw) || !valid || clipPending)
        {
        	// saved is restored in the finally block, so clips set below never outlast this call.
        	int saved = bufferCanvas.save();
        	try
        	{
        		// Reuse works only at the same scale, with no dirty region, and for moves under
        		// 70% of the page on each axis, e.g. under 700 pixels on a 1000 pixel page.
        		if (valid && this.scale == scale && Math.abs(y - lastY) < pageHeight * 0.7f && Math.abs(x - lastX) < pageWidth * 0.7f && (invalidate || !needsRedraw) && !clipPending)
        		{
        			if (lastY != y || lastX != x)
        			{
        				// With a pool, the old contents are copied, shifted, into a pool bitmap
        				// instead of onto the buffer itself.
        				if (pool != null && allowCompress)
        				{
        					// shift buffer
        					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) 
        					{
		                        // On JELLY_BEAN_MR2 and later, the saved state is restored before
		                        // the bitmap switch and a new save is taken, so saved matches what
		                        // the finally block restores.
		                        bufferCanvas.restore();
		                        bufferCanvas.setBitmap(pool.acquire());
		                        saved = bufferCanvas.save();
        					}
        					else bufferCanvas.setBitmap(pool.acquire());
        					pool.clear(0);
                            // Shifts by the old origin minus the new; moving from lastY 100 to y
                            // 140 draws the old image 40 pixels higher and leaves the bottom 40
                            // rows to repaint.
                            m.setTranslate(lastX - x, lastY - y);
                            bufferCanvas.drawBitmap(buffer, m, ThemeColors.bitmapCopyPaint); 

                            // The buffer is replaced only when the pool hands out a bitmap, and
                            // the old one is passed to release.
                            Bitmap tmp = pool.acquire();
                            if (tmp != null)
                            {
                                pool.release(buffer);
                                buffer = tmp;
                            }

                            // A diagonal move exposes a horizontal strip in clipRectA and a
                            // vertical one in clipRectB, joined in one path so both are repainted.
                            if (lastY != y && lastX != x)
                            {
                                clipPath.rewind();
                                if (lastY > y)
                                {
                                    clipRectA.set(0,0,pageWidth,(lastY - y));
                                    clipPath.addRect(clipRectA, Direction.CCW);   
                                }
                                else if (lastY < y)
                                {
                                    clipRectA.set(0,(lastY - y + pageHeight),pageWidth,pageHeight);
                                    clipPath.addRect(clipRectA, Direction.CCW);   
                                }
                                else clipRectA.setEmpty();

                                if (lastX > x)
                                {
                                    clipRectB.set(0,0,(lastX - x),pageHeight);
                                    clipPath.addRect(clipRectB, Direction.CCW);
                                }
                                else if (lastX < x)
                                {
                                    clipRectB.set((lastX - x + pageWidth),0,pageWidth,pageHeight);
                                    clipPath.addRect(clipRectB, Direction.CCW);
                                }
                                else clipRectB.setEmpty();

                                bufferCanvas.clipPath(clipPath);
                            }
                            else
                            {                                    
                                // A move along one axis exposes a single strip, held in clipRectA
                                // with clipRectB empty.
                                if (lastY > y)
                                {
                                    clipRectA.set(0,0,(int)pageWidth,(int)(lastY - y));
                                    bufferCanvas.clipRect(clipRectA);                                  
                                }
                                else if (lastY < y)
                                {
                                    clipRectA.set(0,(int)(lastY - y + pageHeight),(int)pageWidth,(int)pageHeight);
                                    bufferCanvas.clipRect(clipRectA);                                  
                                }
                                else if (lastX > x)
                                {
                                    clipRectA.set(0,0,(lastX - x),(int)pageHeight);
                                    bufferCanvas.clipRect(clipRectA);                                  
                                }
                                else if (lastX < x)
                                {
                                    clipRectA.set((lastX - x + pageWidth),0,(int)pageWidth,(int)pageHeight);
                                    bufferCanvas.clipRect(clipRectA); 
                                }
                                else clipRectA.setEmpty();

                                clipRectB.setEmpty();
                            }

                            lastX = x;
                            lastY = y;    
                            // lastX and lastY are updated first, then drawTileClipped gets
                            // moveMode true and the exposed strips.
                            renderer.drawTileClipped(bufferCanvas,x,y,scale,true,clipRectA,clipRectB);
                            m.setTranslate(x+pad,y+left);
                            renderer.drawTile(canvas,x,y,scale,m); 
                            canvas.drawBitmap(buffer, m, null);
        					// This is the only path that returns the buffer; every other path
        					// returns null.
        					r = buffer;
        					return r;
        				}
        				else if (lastY <= y && lastX <= x)
        				{
    	    				// draw a part of current buffer and redraw the rest
                            m.setTranslate(lastX - x, lastY - y);
                            // Without a pool, only moves down or right are shifted in place by
                            // drawing the buffer onto its own canvas. Moves up or left fall
                            // through to the full repaint below.
                            bufferCanvas.drawBitmap(buffer, m, ThemeColors.bitmapCopyPaint); 	
                            if (lastY != y && lastX != x)
                            {
                                clipPath.rewind();

                                // The exposed strips here are always at the bottom and right;
                                // lastY - y + pageHeight is the first row the shifted copy leaves
                                // uncovered.
                                clipRectA.set(0,(lastY - y + pageHeight),pageWidth,pageHeight);
                                clipPath.addRect(clipRectA, Direction.CCW);

                                clipRectB.set((lastX - x + pageWidth),0,pageWidth,pageHeight);
                                clipPath.addRect(clipRectB, Direction.CCW);

                                bufferCanvas.clipPath(clipPath);
                            }
                            else if (lastY != y)
                            {
                                clipRectA.set(0,(lastY - y + pageHeight),pageWidth,pageHeight);
                                bufferCanvas.clipRect(clipRectA);
                                clipRectB.setEmpty();
                            }
                            else 
                            {
                            	clipRectA.set((lastX - x + pageWidth),0,pageWidth,pageHeight);
                            	bufferCanvas.clipRect(clipRectA);
                                clipRectB.setEmpty();
                            }                
    	                    lastX = x;
    	                    lastY = y;   
    	                    renderer.drawTileClipped(bufferCanvas,x,y,scale,true,clipRectA,clipRectB);
    	                    m.setTranslate(x+pad,y+left);
    	                    renderer.drawTile(canvas,x,y,scale,m); 
    	                    canvas.drawBitmap(buffer, m, null);
    	                    return r;
        				}
        			}
        			else
        			{
        				// With no movement the buffer is drawn as it stands.
        				m.setTranslate(x+pad,y+left);
        				renderer.drawTile(canvas,x,y,scale,m); 
        				canvas.drawBitmap(buffer, m, null);
        				return r;
        			}
        		}

        		// the buffer cannot be reused, redraw it
	            if (clipPending)
	            {
	                // A dirty region limits the repaint to clipRectA and is used up here.
	                clipPending = false;
	                bufferCanvas.clipRect(clipRectA);
	                clipRectB.setEmpty();
	            }
	            else
	            {
	            	// Both clip rectangles are emptied, and moveMode false is passed for the
	            	// whole-buffer repaint.
	            	clipRectA.setEmpty();
	            	clipRectB.setEmpty();
	            }

	            lastX = x;
	            lastY = y;
	            this.scale = scale;
	            renderer.drawTileClipped(bufferCanvas,x,y,scale,false,clipRectA,clipRectB);
	            // needsRedraw is cleared only by a repaint without invalidate.
	            if (!invalidate) needsRedraw = false;
	            valid = true;
        	}
        	finally
        	{
        		// Any failure from restoreToCount is ignored so that the call still draws.
        		try { bufferCanvas.restoreToCount(saved); } catch(Exception e) {}
        	}
        }

        // The background tile is drawn before the buffer, so the buffer lies on top of it.
        m.setTranslate(x+pad,y+left);
        renderer.drawTile(canvas,x,y,scale,m); 
        canvas.drawBitmap(buffer, m, null);

        return r;
    }

    public void reset()
    {
        // Makes the next draw repaint the whole buffer and drops any dirty region.
        valid = false;
        clipPending = false;
    }

    public void addDirty(Rect rect)
    {
        // Rectangles build up into one bounding union; e.g. (0,0,10,10) then (20,5,30,15) gives
        // (0,0,30,15).
        if (clipPending) clipRectA.union(rect.left, rect.top, rect.right, rect.bottom); 
        else 
        {
            clipPending = true;
            clipRectA.set(rect);
        }
    }

    public void init(TileDrawer side,Canvas _bufferCanvas,Bitmap _buffer,BitmapPool _pool,int x,int y,float s)
    {
        renderer = side;
        bufferCanvas = _bufferCanvas;
        buffer = _buffer;
        pool = _pool;

        // valid starts false, so the first draw repaints the whole buffer whatever origin is given
        // here.
        lastX = x;
        lastY = y;
        scale = s;
        needsRedraw = false;
        valid = false;
        clipPending = false;
    }
}
