package com.selrara.fiinote.editor.core;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.selrara.fiinote.storage.AppSettings;

/**
 * The scroll bar at the right edge of the page: shown for a while after the page scrolls, and
 * dragged to scroll through a long page.
 */
public final class ScrollIndicator {
	private static final long SHOW_MS = 1200;

	private final Editor editor;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF thumb = new RectF();
	private long shownAt;
	private boolean dragging;
	private float dragOffset;

	ScrollIndicator(Editor editor) {
		this.editor = editor;
		paint.setColor(0x80808080);
	}

	/** The page scrolled by dy (or flings at velocity): the bar shows. */
	public final void onScroll(float velocity, float dy) {
		if (velocity == 0 && dy == 0) {
			return;
		}
		shownAt = SystemClock.uptimeMillis();
		editor.postInvalidateDelayed(SHOW_MS);
	}

	public final boolean isActive() {
		return dragging;
	}

	/** The page length changed: the bar shows at its new size. */
	public final void refresh() {
		shownAt = SystemClock.uptimeMillis();
		editor.invalidate();
		editor.postInvalidateDelayed(SHOW_MS);
	}

	public final void reset() {
		dragging = false;
		shownAt = 0;
	}

	private boolean visible() {
		return dragging || SystemClock.uptimeMillis() - shownAt < SHOW_MS;
	}

	/** Places the thumb for the page height and scroll; false when the page fits the view. */
	private boolean layoutThumb() {
		float content = editor.getLayoutHeight() * editor.zoom;
		float view = editor.getHeight();
		if (content <= view || view <= 0) {
			return false;
		}
		float h = Math.max(24 * AppSettings.density, view * view / content);
		float top = (view - h) * (editor.getScrollY() * editor.zoom) / (content - view);
		float w = 6 * AppSettings.density;
		thumb.set(editor.getWidth() - w - 2 * AppSettings.density, top, editor.getWidth() - 2 * AppSettings.density, top + h);
		return true;
	}

	/** Drags the thumb; returns whether the event was taken. With pass the event is only watched. */
	public final boolean dispatch(MotionEvent event, boolean pass) {
		if (!layoutThumb()) {
			return false;
		}
		float x = event.getX(), y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (visible() && x >= thumb.left - 16 * AppSettings.density && y >= thumb.top && y <= thumb.bottom) {
				dragging = true;
				dragOffset = y - thumb.top;
				return !pass;
			}
			return false;
		case MotionEvent.ACTION_MOVE:
			if (!dragging) {
				return false;
			}
			float view = editor.getHeight();
			float content = editor.getLayoutHeight() * editor.zoom;
			float top = Math.max(0, Math.min(view - thumb.height(), y - dragOffset));
			int scrollY = (int) (top / (view - thumb.height()) * (content - view) / editor.zoom);
			editor.scrollTo(editor.getScrollX(), scrollY);
			editor.cache.setState(0);
			shownAt = SystemClock.uptimeMillis();
			editor.invalidate();
			return !pass;
		default:
			boolean was = dragging;
			dragging = false;
			if (was) {
				shownAt = SystemClock.uptimeMillis();
				editor.postInvalidateDelayed(SHOW_MS);
			}
			return was && !pass;
		}
	}

	/** Draws the bar (in view coordinates when inView, else at the scroll position). */
	public final void draw(Canvas canvas, boolean inView) {
		if (!visible() || !layoutThumb()) {
			return;
		}
		float r = thumb.width() / 2;
		if (inView) {
			canvas.drawRoundRect(thumb, r, r, paint);
		} else {
			canvas.save();
			canvas.translate(editor.getScrollX(), editor.getScrollY());
			canvas.drawRoundRect(thumb, r, r, paint);
			canvas.restore();
		}
	}
}
