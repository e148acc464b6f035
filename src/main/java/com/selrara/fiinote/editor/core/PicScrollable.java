package com.selrara.fiinote.editor.core;

import android.widget.Scroller;

/**
 * A view that a ZoomGestureHandler zooms and scrolls.
 */
public interface PicScrollable {
	float getScale();

	void setScale(float scale);

	void scrollForZoom(float ratio, int focusX, int focusY);

	void setLocked(boolean locked);

	Scroller getScroller();

	boolean scrollClamped(int dx, int dy);

	void clampScroll();

	void computeScroll();

	void fling(int vx, int vy);
}
