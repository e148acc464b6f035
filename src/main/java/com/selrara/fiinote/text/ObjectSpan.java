/*
 * Draws an inline check box whose size follows the text size. getSize reserves 1.2 text sizes of
 * width and passes the paint's own line metrics on, so the box never changes the line height. draw
 * fits the box around the baseline and reads state each time, so a toggle made by activate shows
 * on the next redraw. copy keeps the state and the drawable.
 */
package com.selrara.fiinote.text;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.text.style.ReplacementSpan;
import android.view.View;

/**
 * A check box in the text, standing on one U+FFFC. state 1 is checked. A drawable, when given,
 * is drawn in place of the plain box.
 */
public class ObjectSpan extends ReplacementSpan implements NoteSpan {
	public int state;
	public Drawable drawable;

	/** A plain box, as kept with the note. */
	public ObjectSpan(int state) {
		this(state, null);
	}

	public ObjectSpan(int state, Drawable drawable) {
		this.state = state;
		this.drawable = drawable;
	}

	public final boolean isChecked() {
		return state == 1;
	}

	/**
	 * Toggles the box and redraws the view showing it.
	 */
	public final boolean activate(View view) {
		// Any state other than 1 becomes 1, so a stored 2 shows unchecked and turns checked on the
		// first toggle.
		state = state == 1 ? 0 : 1;
		if (view != null) {
			view.invalidate();
		}
		return true;
	}

	@Override
	public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
		Paint.FontMetricsInt pm = paint.getFontMetricsInt();
		if (fm != null) {
			fm.ascent = pm.ascent;
			fm.descent = pm.descent;
			fm.top = pm.top;
			fm.bottom = pm.bottom;
		}
		return (int) (paint.getTextSize() * 1.2f);
	}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
		float size = paint.getTextSize();
		// For a text size of 20: l = x + 2, r = x + 20, t = y - 17 and b = y + 1. That is an 18 by
		// 18 box sitting 1 px below the baseline, inside the 24 px getSize reserved.
		float l = x + size * 0.1f, t = y - size * 0.85f, r = l + size * 0.9f, b = y + size * 0.05f;
		if (drawable != null) {
			drawable.setBounds((int) l, (int) t, (int) r, (int) b);
			drawable.setState(isChecked() ? new int[] { android.R.attr.state_checked } : new int[0]);
			drawable.draw(canvas);
			return;
		}
		// The paint is shared with the rest of the line, so its style and stroke width are put
		// back afterwards.
		Paint.Style style = paint.getStyle();
		float width = paint.getStrokeWidth();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(size / 12);
		canvas.drawRect(l, t, r, b, paint);
		if (isChecked()) {
			// The tick goes from (20%, 50%) of the box down to (45%, 75%), then up to (85%, 20%).
			canvas.drawLine(l + (r - l) * 0.2f, t + (b - t) * 0.5f, l + (r - l) * 0.45f, t + (b - t) * 0.75f, paint);
			canvas.drawLine(l + (r - l) * 0.45f, t + (b - t) * 0.75f, l + (r - l) * 0.85f, t + (b - t) * 0.2f, paint);
		}
		paint.setStyle(style);
		paint.setStrokeWidth(width);
	}

	@Override
	public NoteSpan copy() {
		return new ObjectSpan(state, drawable);
	}

	@Override
	public int getFlags() {
		return Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
	}
}
