/*
 * Runs as a repeating task on the grid's message queue: startScrolling records the start time and
 * posts it, each run scrolls the grid one step and posts itself again for the next animation
 * frame, and stopScrolling removes pending posts and sets direction back to -1. The grid's
 * floating position and band fields are read on every step, so the grid must keep them current
 * while the drag moves.
 */
package com.selrara.fiinote.commonviews;

import android.os.SystemClock;

/**
 * Scrolls a DragSortGridView while the dragged view sits in its top (direction 0) or bottom (1)
 * band, faster the deeper it reaches; -1 is idle.
 */
final class AutoScroller implements Runnable {
	final DragSortGridView grid;
	private int direction = -1;
	private long startTime;
	private long lastTime;

	AutoScroller(DragSortGridView grid) {
		this.grid = grid;
	}

	final void startScrolling(int direction) {
		this.direction = direction;
		startTime = lastTime = SystemClock.uptimeMillis();
		grid.post(this);
	}

	final void stopScrolling() {
		grid.removeCallbacks(this);
		direction = -1;
	}

	final boolean isScrolling() {
		return direction != -1;
	}

	final int getScrollDirection() {
		return direction;
	}

	@Override
	public final void run() {
		if (direction == -1)
			return;
		long now = SystemClock.uptimeMillis();
		float w;
		if (direction == 0) {
			if (!grid.canScrollVertically(-1)) {
				stopScrolling();
				return;
			}
			// Depth into the top band as a fraction of its height: with scrollTopEdge 100,
			// floatingTop 90 and half height 20, the view's top is at 70, 30 px into a 60 px band,
			// so w is 0.5.
			w = (grid.scrollTopEdge - (grid.floatingTop - grid.dragViewHalfHeight)) / grid.scrollTopOffset;
		} else {
			if (!grid.canScrollVertically(1)) {
				stopScrolling();
				return;
			}
			w = (grid.floatingTop + grid.dragViewHalfHeight - grid.scrollBottomEdge) / grid.scrollBottomOffset;
		}
		if (w > 1f)
			w = 1f;
		if (w < 0f)
			w = 0f;
		// Speed in px per ms times the ms since the last step gives the step in pixels; it is at
		// least 1 so scrolling never stalls at w 0.
		int dy = Math.round(grid.dragCallback.getSpeed(w, now - startTime) * (now - lastTime));
		lastTime = now;
		if (dy < 1)
			dy = 1;
		grid.smoothScrollBy(direction == 0 ? -dy : dy, 0);
		grid.postOnAnimation(this);
	}
}
