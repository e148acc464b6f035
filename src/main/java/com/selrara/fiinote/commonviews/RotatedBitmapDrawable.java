/*
 * Draws a bitmap into its bounds, either stretched and turned by a multiple of 90 degrees or tiled
 * through a BitmapShader when a tile mode is set. draw rebuilds the shader and destination
 * rectangle only when needed, driven by the shaderDirty and boundsChanged flags that setTileMode
 * and onBoundsChange set. Width and height swap for 90 and 270 degrees.
 */
package com.selrara.fiinote.commonviews;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public final class RotatedBitmapDrawable extends Drawable {
	Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect destRect = new Rect();
    private Bitmap bitmap;
    private boolean boundsChanged;
    private int rotation; // degrees
    private Matrix drawMatrix = new Matrix();
    // tile mode (if any)
    Shader.TileMode tileModeX = null;
    Shader.TileMode tileModeY = null;
    boolean shaderDirty;
    
    public RotatedBitmapDrawable(Bitmap b) {
        bitmap = b;
        rotation = 0;
    }
    
	public final void setTileMode(Shader.TileMode xmode, Shader.TileMode ymode) {
		// Only a real change marks the shader for rebuild and asks for a redraw.
		if (tileModeX != xmode || tileModeY != ymode) {
			tileModeX = xmode;
			tileModeY = ymode;
			shaderDirty = true;
			invalidateSelf();
		}
	}
	
    @Override
    public void draw(Canvas canvas) {
        if (bitmap == null)
        	return;
    	if (shaderDirty) {
    		Bitmap bitmap = this.bitmap;
    		Shader.TileMode xmode = tileModeX, ymode = tileModeY;
        	// With both modes null, the bitmap is stretched rather than tiled.
        	if (xmode == null && ymode == null) {   // no shader (the default)
        		paint.setShader(null);
        	} else {
        		// A single null mode falls back to CLAMP, so tiling on one axis stretches the edge
        		// pixels along the other.
        		if (xmode == null) xmode = Shader.TileMode.CLAMP;
                if (ymode == null) ymode = Shader.TileMode.CLAMP;
                paint.setShader(new BitmapShader(bitmap, xmode, ymode));
        	}
        	shaderDirty = false;
            copyBounds(destRect);
        }
        if (paint.getShader() == null) {
	        if (boundsChanged) {
	        	boundsChanged = false;
	            copyBounds(destRect);
	        }
	        if (rotation == 0)
	        	canvas.drawBitmap(bitmap, null, destRect, paint);
	        else {
	    		if (rotation == 90 || rotation == 270) {
	    			// Rotates about the bitmap centre, shifts the turned image back to the origin,
	    			// then scales its swapped extents to the bounds. For a 200x100 bitmap, dx =
	    			// (100-200)/2 = -50, and the scale is destWidth/100 by destHeight/200.
	    			drawMatrix.setRotate(rotation, bitmap.getWidth()/2.0f, bitmap.getHeight()/2.0f);
	    			float dx = (bitmap.getHeight() - bitmap.getWidth())/2.0f;
	    			drawMatrix.postTranslate(dx, -dx);
	    			drawMatrix.postScale(destRect.width()/(float)bitmap.getHeight(), destRect.height()/(float)bitmap.getWidth());
	    		} else if (rotation == 180) {
	    			drawMatrix.setRotate(rotation, bitmap.getWidth()/2.0f, bitmap.getHeight()/2.0f);
	    			drawMatrix.postScale(destRect.width()/(float)bitmap.getWidth(), destRect.height()/(float)bitmap.getHeight());
	    		} else {
	    			drawMatrix.setScale(destRect.width()/(float)bitmap.getWidth(), destRect.height()/(float)bitmap.getHeight());
	    		}
	    		// Translation comes last, so scaling happens about the origin before the move to
	    		// the bounds.
	    		drawMatrix.postTranslate(destRect.left, destRect.top);
	        	canvas.drawBitmap(bitmap, drawMatrix, paint);
	        }
        } else {
	        if (boundsChanged) {
	        	boundsChanged = false;
	            copyBounds(destRect);
	        }
	        // The shader paints from the canvas origin, so tiles line up with (0,0) rather than
	        // with the corner of the bounds.
	        canvas.drawRect(destRect, paint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
    	if (rotation != 90 && rotation != 270)
    		return bitmap.getWidth();
    	else
    		return bitmap.getHeight();
    }

    @Override
    public int getIntrinsicHeight() {
    	if (rotation != 90 && rotation != 270)
    		return bitmap.getHeight();
    	else
    		return bitmap.getWidth();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		boundsChanged = true;
	}
    
}
