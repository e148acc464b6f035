package com.selrara.fiinote.commonviews;

/**
 * Auto-scroll speed of a drag, in pixels per millisecond: w is how far (0 to 1) the dragged view
 * reaches into the scroll band, t the time since scrolling began.
 */
public interface DragCallback {
	public float getSpeed(float w, long t);
}
