/*
 * Draws a piece of text over a stretched background bitmap inside a text layout. The span's width
 * is fixed when it is constructed, whatever text it replaces.
 */
package com.selrara.fiinote.editor.topmenu;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.ThemeColors;
import com.selrara.fiinote.text.IconCache;

public final class BadgeSpan extends ReplacementSpan {
	
	private String text;
	private int badgeWidth;
	private Matrix matrix=new Matrix();
	
	public BadgeSpan(String text,int badgeWidth)
    { 
        this.text=text;
        this.badgeWidth=badgeWidth;
    }

	/**
	 * Draws only when the icon cache and its bitmap 16 are both available; otherwise nothing
	 * appears, not even the text. The bitmap is scaled to textWidth + 22dp wide and 29dp tall,
	 * starts at x - 3dp (left minus half that width), and is centred on the middle of the line.
	 * For example, textWidth 40 at density 2 gives an 84px-wide image starting at x - 6. It
	 * measures the stored text, not the characters the span replaces.
	 */
	@Override
	public final void draw(Canvas canvas, CharSequence text, int begin, int end, float x, int top, int y,int bottom,Paint paint)
	{
	    if(paint!=null) {
	    	
	    	float textWidth=paint.measureText(this.text);
	        IconCache cache=IconCache.getInstance(null);
	        if(cache!=null) {
	        	Bitmap bitmap=cache.getBitmap(16);
	        	if(bitmap!=null) {
			        float left=x+textWidth/2+ AppSettings.density*8;
			        float centerY=(top+bottom)/2;
			        int h=(int)(29* AppSettings.density);
		        	float dw=(textWidth+22* AppSettings.density)/(float)bitmap.getWidth();
		        	float dh=(float)h/(float)bitmap.getHeight();
		        	matrix.setScale(dw, dh);
		        	matrix.postTranslate(left-(textWidth+22* AppSettings.density)/2, centerY-h/2);
		        	canvas.drawBitmap(bitmap, matrix, ThemeColors.bitmapPaint);
			        canvas.drawText(this.text, x, y, paint);
	        	}
	        }
	    }
	}
	

	/**
	 * Reports the paint's ascent with zero descent. The width is badgeWidth less 20dp whatever the
	 * text; for example, 100 at density 2 gives 60.
	 */
	@Override
	public final int getSize(Paint paint, CharSequence text, int start, int end,Paint.FontMetricsInt fm)
	{
		Paint.FontMetricsInt pm=paint.getFontMetricsInt();
		if(fm!=null) {
			fm.ascent=pm.ascent;
			fm.descent=0;
			
			fm.top=fm.ascent;
			fm.bottom=0;
		}

		return  (int)(badgeWidth-20* AppSettings.density);
	}

	
}
