/*
 * Each touch goes first to the pinch detector, and to the drag-and-fling detector only while no
 * pinch is in progress, so a two-finger pinch does not also scroll the page. A pinch multiplies
 * the view's scale, kept between 0.25 and 8, and rescrolls around the pinch focus by the ratio of
 * new to old scale. A new touch or a new pinch stops any fling still running. The view clamps its
 * scroll when a pinch ends and when a touch ends with up or cancel.
 */
package com.selrara.fiinote.editor.core;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Pinch to zoom (between 0.25 and 8 times), drag to scroll and fling for a PicScrollable view.
 */
public final class ZoomGestureHandler extends GestureDetector.SimpleOnGestureListener implements ScaleGestureDetector.OnScaleGestureListener {
	private final PicScrollable view;
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector detector;

	public ZoomGestureHandler(Context context, PicScrollable view) {
		this.view = view;
		scaleDetector = new ScaleGestureDetector(context, this);
		detector = new GestureDetector(context, this);
	}

	public final boolean onTouchEvent(MotionEvent event) {
		boolean handled = scaleDetector.onTouchEvent(event);
		if (!scaleDetector.isInProgress()) {
			handled |= detector.onTouchEvent(event);
		}
		if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
			view.clampScroll();
		}
		return handled;
	}

	@Override
	public final boolean onScale(ScaleGestureDetector d) {
		float old = view.getScale();
		// Example: old 4 and factor 2.5 give 10, which is clamped to 8, so scrollForZoom gets 8 /
		// 4 = 2. If the scale is already at a limit and the pinch pushes past it, scale equals old
		// and nothing changes.
		float scale = Math.max(0.25f, Math.min(8f, old * d.getScaleFactor()));
		if (scale != old) {
			view.setScale(scale);
			view.scrollForZoom(scale / old, (int) d.getFocusX(), (int) d.getFocusY());
		}
		return true;
	}

	@Override
	public final boolean onScaleBegin(ScaleGestureDetector d) {
		view.getScroller().forceFinished(true);
		return true;
	}

	@Override
	public final void onScaleEnd(ScaleGestureDetector d) {
		view.clampScroll();
	}

	@Override
	public final boolean onDown(MotionEvent e) {
		view.getScroller().forceFinished(true);
		return true;
	}

	@Override
	public final boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
		// The distances count from the previous scroll event and run opposite to the finger's
		// movement; they are cut to whole pixels.
		return view.scrollClamped((int) dx, (int) dy);
	}

	@Override
	public final boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
		// The velocities are negated to match the direction of onScroll's distances.
		view.fling((int) -vx, (int) -vy);
		return true;
	}
}
