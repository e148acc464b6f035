/*
 * A clickable, vertically centred TextView with density-scaled padding. After its text it draws a
 * thin outline, blue when selected or pressed and faint grey otherwise. When a non-zero accent
 * color is set it also fills a strip on the left edge.
 */
package com.selrara.fiinote.leftmenu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.selrara.fiinote.storage.AppSettings;

/**
 * A menu row: its text in a framed rectangle, with an accent bar on the left when one is set.
 */
public class RectangleTextView extends TextView {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int accentColor;

	public RectangleTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		int pad = (int) (12 * AppSettings.density);
		setPadding(pad, pad, pad, pad);
		setGravity(Gravity.CENTER_VERTICAL);
		setClickable(true);
		paint.setStyle(Paint.Style.STROKE);
	}

	public final void setAccentColor(int color) {
		accentColor = color;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Density falls back to 1 when it is not set, so the stroke, inset and bar width are never
		// zero. At density 2 the outline is 2 px wide and inset 2 px, and the accent bar is 8 px
		// wide.
		float d = AppSettings.density > 0 ? AppSettings.density : 1;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(d);
		paint.setColor(isSelected() || isPressed() ? 0xFF33B3E2 : 0x40808080);
		canvas.drawRect(d, d, getWidth() - d, getHeight() - d, paint);
		// An accent color of 0 turns the bar off.
		if (accentColor != 0) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(accentColor);
			canvas.drawRect(0, 0, 4 * d, getHeight(), paint);
		}
	}
}
