/*
 * The strip is drawn under the text: onDraw fills a rounded rectangle, strokes the border when one
 * is set, then lets TextView draw the text on top, while showText sets all four values together
 * and redraws.
 */
package com.selrara.fiinote.commonviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.TextView;

import com.selrara.fiinote.storage.AppSettings;

/**
 * Text on a rounded strip with an optional border; a border colour of 0 draws none.
 */
public class BorderTextView extends TextView {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();
	private int fillColor;
	private int borderColor;
	private int radius;

	public BorderTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public final void showText(CharSequence text, int fillColor, int borderColor, int radius) {
		this.fillColor = fillColor;
		this.borderColor = borderColor;
		this.radius = radius;
		setText(text);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float half = AppSettings.density / 2f;
		// Inset by half the stroke width so the one-density-pixel border lies fully inside the
		// view rather than being clipped at its edges.
		rect.set(half, half, getWidth() - half, getHeight() - half);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(fillColor);
		canvas.drawRoundRect(rect, radius, radius, paint);
		if (borderColor != 0) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(AppSettings.density);
			paint.setColor(borderColor);
			canvas.drawRoundRect(rect, radius, radius, paint);
		}
		super.onDraw(canvas);
	}
}
