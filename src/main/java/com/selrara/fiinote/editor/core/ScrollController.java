package com.selrara.fiinote.editor.core;

import android.graphics.RectF;

/**
 * Scroll mode (mode 6): the page's frames are shown, a tap on a frame brings it to the middle of
 * the view with a scroll animation, and the page may be dragged freely while enabled.
 */
public final class ScrollController {
	private final Editor editor;
	private boolean active;
	/** The frames are drawn. */
	public boolean visible;
	/** The page may be dragged while in scroll mode. */
	public boolean enabled = true;

	ScrollController(Editor editor) {
		this.editor = editor;
	}

	public final void start() {
		active = true;
		visible = true;
		editor.cache.setState(0);
		editor.invalidate();
	}

	public final void exit() {
		cancelScroll();
		active = false;
		visible = false;
		editor.cache.setState(0);
		editor.invalidate();
	}

	public final boolean isActive() {
		return active;
	}

	/** Leaves scroll mode; with stop a running animation ends where it is. */
	public final void deactivate(boolean stop) {
		if (stop) {
			cancelScroll();
		}
		active = false;
		visible = false;
		editor.cache.setState(0);
		editor.invalidate();
	}

	/** A scroll animation is running. */
	public final boolean canScroll() {
		return !editor.mScroller.isFinished();
	}

	public final void cancelScroll() {
		if (!editor.mScroller.isFinished()) {
			editor.mScroller.forceFinished();
		}
	}

	/** The host shows its bars (menu, title) over the page. */
	public final void openPanel() {
		if (editor.host != null) {
			editor.host.setVisible(true);
		}
	}

	/** Brings the view back inside the page. */
	public final void snapBack() {
		editor.flingBack();
	}

	/** Whether rect (page units, drawn at scale) lies wholly in the view. */
	public final boolean isVisible(RectF rect, float scale) {
		float left = editor.getScrollX(), top = editor.getScrollY();
		float right = left + editor.getWidth() / editor.zoom, bottom = top + editor.getHeight() / editor.zoom;
		return rect.left * scale >= left && rect.right * scale <= right && rect.top * scale >= top && rect.bottom * scale <= bottom;
	}

	/** Scrolls so that page point cx, cy (drawn at scale) comes to the middle of the view. */
	public final void scrollToCenter(float cx, float cy, float scale, int duration) {
		int x = (int) (cx * scale - editor.getWidth() / editor.zoom / 2);
		int y = (int) (cy * scale - editor.getHeight() / editor.zoom / 2);
		scrollTo(x, y, duration);
	}

	/** Scrolls so that rect (page units, drawn at scale) starts at the top left of the view. */
	public final void scrollToRect(RectF rect, float scale, int duration) {
		scrollTo((int) (rect.left * scale), (int) (rect.top * scale), duration);
	}

	private void scrollTo(int x, int y, int duration) {
		x = Math.max(0, x);
		y = Math.max(0, Math.min(y, Math.max(0, (int) (editor.getLayoutHeight() - editor.getHeight() / editor.zoom))));
		editor.mScroller.startScroll(editor.getScrollX(), editor.getScrollY(), x - editor.getScrollX(), y - editor.getScrollY(), duration);
		editor.postInvalidateOnAnimation();
	}

	public final void resetPosition() {
		cancelScroll();
		editor.scrollTo(0, 0);
		editor.cache.setState(0);
		editor.invalidate();
	}

	/** The page was laid out again (font, size): the cached page is dropped. */
	public final void refreshLayout() {
		editor.cache.setState(0);
		editor.requestLayout();
		editor.invalidate();
	}

	/** The zoom at which the page's content fits the view width. */
	public final float getFitZoom() {
		float w = editor.drawer == null ? 0 : editor.drawer.getContentWidth();
		return w > 0 ? Math.max(0.25f, Math.min(4f, editor.getWidth() / w)) : 1f;
	}
}
