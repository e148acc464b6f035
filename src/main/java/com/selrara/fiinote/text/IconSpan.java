/*
 * Draws an IconCache bitmap in place of its characters as a square as tall as ascent to descent.
 * getSize and draw use the same metrics, so the icon fills exactly the room reserved for it.
 */
package com.selrara.fiinote.text;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

/**
 * An icon of the IconCache drawn in place of one character, as tall as the text (or the font
 * metrics given). A nonzero color tints it.
 */
public class IconSpan extends ReplacementSpan {
	public final int icon;
	private final int color;
	private final Paint.FontMetricsInt metrics;
	private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final RectF dst = new RectF();

	public IconSpan(int icon, int color, Paint.FontMetricsInt metrics) {
		this.icon = icon;
		this.color = color;
		this.metrics = metrics;
		if (color != 0) {
			// SRC_IN keeps the icon's alpha and paints its visible pixels in color, so a tinted
			// icon draws as a one-colour shape.
			bitmapPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
		}
	}

	private int height(Paint paint) {
		Paint.FontMetricsInt fm = metrics != null ? metrics : paint.getFontMetricsInt();
		return fm.descent - fm.ascent;
	}

	@Override
	public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
		if (fm != null) {
			Paint.FontMetricsInt pm = metrics != null ? metrics : paint.getFontMetricsInt();
			fm.ascent = pm.ascent;
			fm.descent = pm.descent;
			fm.top = pm.top;
			fm.bottom = pm.bottom;
		}
		// Returning the height as the width keeps the reserved space square.
		return height(paint);
	}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
		// A null context only reads an existing cache. With no cache, or an index without a
		// drawable, nothing is drawn, but the space stays reserved.
		IconCache cache = IconCache.getInstance(null);
		Bitmap b = cache == null ? null : cache.getBitmap(icon);
		if (b == null) {
			return;
		}
		int h = height(paint);
		Paint.FontMetricsInt fm = metrics != null ? metrics : paint.getFontMetricsInt();
		// For example, ascent -30 and descent 8 give a 38-pixel square from y-30 to y+8 starting
		// at x.
		dst.set(x, y + fm.ascent, x + h, y + fm.ascent + h);
		canvas.drawBitmap(b, null, dst, bitmapPaint);
	}
}
