/*
 * Replaces its characters with a horizontal arrow and reports fixed font metrics, so the line
 * keeps the given height whatever the paint.
 */
package com.selrara.fiinote.text;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

/**
 * An arrow drawn in place of one character, with the line metrics given; width -1 makes it as wide
 * as the metrics are tall.
 */
public class FontMetricsSpan extends ReplacementSpan {
	private final int width;
	private final Paint.FontMetricsInt metrics;

	public FontMetricsSpan(int width, Paint.FontMetricsInt metrics) {
		this.width = width;
		this.metrics = metrics;
	}

	@Override
	public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
		// Copying the given metrics into fm makes the layout size the line from them rather than
		// from the paint.
		if (fm != null) {
			fm.ascent = metrics.ascent;
			fm.descent = metrics.descent;
			fm.top = metrics.top;
			fm.bottom = metrics.bottom;
		}
		return width < 0 ? metrics.bottom - metrics.top : width;
	}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
		// With width -1, top -20 and bottom 4, the arrow is 24 wide: head 6, stroke 2, and the
		// shaft runs from x+2.4 to x+21.6, centred between ascent and descent.
		float w = width < 0 ? metrics.bottom - metrics.top : width;
		float cy = y + (metrics.ascent + metrics.descent) / 2f;
		float head = w / 4;
		float sw = paint.getStrokeWidth();
		// Style and stroke width are restored afterwards because the layout hands the same paint
		// to the text that follows.
		Paint.Style st = paint.getStyle();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(Math.max(1, w / 12));
		canvas.drawLine(x + w * 0.1f, cy, x + w * 0.9f, cy, paint);
		canvas.drawLine(x + w * 0.9f - head, cy - head, x + w * 0.9f, cy, paint);
		canvas.drawLine(x + w * 0.9f - head, cy + head, x + w * 0.9f, cy, paint);
		paint.setStrokeWidth(sw);
		paint.setStyle(st);
	}
}
