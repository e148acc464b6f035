/*
 * Replacement span that draws a drawable instead of its text. getSize copies the paint's font
 * metrics so the line keeps the text's height, and reports padding plus the drawable scaled to the
 * font height. draw uses the same width so the drawable's bounds and the optional background match
 * the reported size.
 */
package com.selrara.fiinote.category;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ReplacementSpan;

import com.selrara.fiinote.storage.AppSettings;

/**
 * A drawable drawn in place of one character, as tall as the text, after padding (dp) and moved
 * down by offset (dp). A nonzero color fills its box behind the drawable.
 */
public class DrawableSpan extends ReplacementSpan {
	private final Drawable drawable;
	private final int padding;
	private final int offset;
	private final int color;

	public DrawableSpan(Drawable drawable, int padding, int offset) {
		this(drawable, padding, offset, 0);
	}

	public DrawableSpan(Drawable drawable, int padding, int offset, int color) {
		this.drawable = drawable;
		// Padding and offset are turned from dp into pixels once, truncated.
		this.padding = (int) (padding * AppSettings.density);
		this.offset = (int) (offset * AppSettings.density);
		this.color = color;
	}

	private int width(Paint paint) {
		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		int h = fm.descent - fm.ascent;
		int iw = drawable.getIntrinsicWidth(), ih = drawable.getIntrinsicHeight();
		// Keeps the drawable's aspect ratio: a font height of 40 and a 24 x 16 drawable give 40 *
		// 24 / 16 = 60; with no intrinsic height the box is square.
		return ih > 0 ? h * iw / ih : h;
	}

	@Override
	public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
		if (fm != null) {
			Paint.FontMetricsInt pm = paint.getFontMetricsInt();
			fm.ascent = pm.ascent;
			fm.descent = pm.descent;
			fm.top = pm.top;
			fm.bottom = pm.bottom;
		}
		return padding + width(paint);
	}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		int left = (int) x + padding;
		// ascent is negative, so this is the top of the text above the baseline, moved down by
		// offset.
		int t = y + fm.ascent + offset;
		if (color != 0) {
			int old = paint.getColor();
			paint.setColor(color);
			// The background covers the padding too and runs from the line's top to its bottom.
			canvas.drawRect(x, top, x + padding + width(paint), bottom, paint);
			paint.setColor(old);
		}
		drawable.setBounds(left, t, left + width(paint), t + fm.descent - fm.ascent);
		drawable.draw(canvas);
	}
}
