package com.selrara.fiinote.commonviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.selrara.fiinote.R;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.widgets.ViewUtils;

/**
 * Draws the mark after a title: a rounded tag with the item's label (or the word Title without
 * one), a ring when the item was never synced and a tick when its status is done.
 */
public final class IconDrawer {
	private static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private static final RectF rect = new RectF();

	/**
	 * y is the text's centre line, x the left edge of the mark.
	 */
	public static void drawIcon(Context context, Canvas canvas, String label, float y, float x, int color, boolean unsynced, int status) {
		float d = AppSettings.density;
		float h = 9 * d;
		float w = h * 2;
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(11 * d);
		if (label == null || label.length() == 0)
			label = context.getString(R.string.title);
		if (label != null && label.length() > 0)
			w = paint.measureText(label) + 8 * d;
		rect.set(x, y - h, x + w, y + h);
		paint.setColor(color == 0 ? 0x60808080 : color);
		canvas.drawRoundRect(rect, 3 * d, 3 * d, paint);
		if (label != null && label.length() > 0) {
			paint.setColor((color >>> 24) == 0xFF ? (ViewUtils.isLightColor(color) ? 0xFF000000 : 0xFFFFFFFF) : (color & 0x00FFFFFF) | 0xFF000000);
			Paint.FontMetrics fm = paint.getFontMetrics();
			canvas.drawText(label, x + 4 * d, y - (fm.ascent + fm.descent) / 2, paint);
		}
		if (unsynced) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(d);
			paint.setColor(0xFFFF8000);
			canvas.drawCircle(x + w + 5 * d, y - h + 2 * d, 2 * d, paint);
		}
		if (status != 0) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(1.5f * d);
			paint.setColor(0xFF00968C);
			float tx = x + w + 4 * d;
			canvas.drawLine(tx, y, tx + 3 * d, y + 3 * d, paint);
			canvas.drawLine(tx + 3 * d, y + 3 * d, tx + 8 * d, y - 4 * d, paint);
		}
	}

	/**
	 * The outline of an empty tag, for a title with no item.
	 */
	public static void drawEmptyIcon(Canvas canvas, float y, float x) {
		float d = AppSettings.density;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(d);
		paint.setColor(0x60808080);
		rect.set(x, y - 9 * d, x + 18 * d, y + 9 * d);
		canvas.drawRoundRect(rect, 3 * d, 3 * d, paint);
	}
}
