package com.selrara.fiinote.editor.core;

/**
 * Pan, zoom and turn of the page view chosen in the side menu; the turn takes effect on commit.
 */
public final class Viewport {
	private final Editor editor;
	private int rotation;

	Viewport(Editor editor) {
		this.editor = editor;
	}

	/** Scrolls the page to y (layout units). */
	public final void setPosition(int y) {
		editor.scrollTo(editor.getScrollX(), Math.max(0, y));
		editor.redraw();
	}

	public final void panX(int dx) {
		editor.overScrollBy(dx, 0);
	}

	public final void panY(int dy) {
		editor.overScrollBy(0, dy);
	}

	/** Multiplies the zoom by factor. */
	public final void setZoom(float factor) {
		editor.zoom *= factor;
		editor.redraw();
	}

	/** Degrees the page is turned by at the next commit. */
	public final void setRotation(int degrees) {
		rotation = degrees;
	}

	public final void commit() {
		editor.setRotation(rotation);
		editor.redraw();
	}
}
