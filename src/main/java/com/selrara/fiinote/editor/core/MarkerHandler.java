package com.selrara.fiinote.editor.core;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.ThemeColors;

/**
 * The hold marker of the bottom bar's first button in draw and scroll mode: a ring that fills
 * around the pressed point while the button is held. A hold that reached the end replaces the
 * button's tap.
 */
public final class MarkerHandler {
	private static final long HOLD_MS = 600;

	private final Editor editor;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private long startTime;
	private float x, y;

	MarkerHandler(Editor editor) {
		this.editor = editor;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
	}

	/** The button went down at the editor's last down point. */
	public final void start() {
		startTime = System.currentTimeMillis();
		x = editor.downX;
		y = editor.downY;
		editor.invalidate();
	}

	/** The finger moved on the button: the ring goes on filling. */
	public final void move() {
		if (startTime != 0) {
			editor.invalidate();
		}
	}

	public final void clear() {
		if (startTime != 0) {
			startTime = 0;
			editor.invalidate();
		}
	}

	/** The button was held until the ring was full. */
	public final boolean isAtEnd() {
		return startTime != 0 && System.currentTimeMillis() - startTime >= HOLD_MS;
	}

	/** A full hold stays when the finger slides off the button. */
	public final boolean canExtend() {
		return isAtEnd();
	}

	public final void draw(Canvas canvas) {
		if (startTime == 0) {
			return;
		}
		float done = Math.min(1f, (System.currentTimeMillis() - startTime) / (float) HOLD_MS);
		float r = 24 * AppSettings.density;
		float cx = x + editor.getScrollX() * editor.zoom, cy = y + editor.getScrollY() * editor.zoom;
		oval.set(cx - r, cy - r, cx + r, cy + r);
		paint.setStrokeWidth(3 * AppSettings.density);
		paint.setColor(ThemeColors.selectionColor);
		canvas.drawArc(oval, -90, 360 * done, false, paint);
		if (done < 1f) {
			editor.postInvalidateOnAnimation();
		}
	}
}
