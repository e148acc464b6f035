package com.selrara.fiinote.capture;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Bitmaps of the view's size: the page image the editor caches (with the state it was drawn for,
 * 0 meaning nothing valid) and one spare buffer that the viewport cache swaps with its own.
 */
public final class BitmapPool {
	private int width = 1;
	private int height = 1;
	private Bitmap bitmap;
	private Bitmap spare;
	private final Canvas canvas = new Canvas();
	private int state;

	/** A new bitmap, or null when there is no memory for it. */
	public static Bitmap obtain(int width, int height) {
		try {
			return Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	public final void setSize(int width, int height) {
		if (width <= 0 || height <= 0 || (width == this.width && height == this.height)) {
			return;
		}
		this.width = width;
		this.height = height;
		bitmap = null;
		spare = null;
		state = 0;
	}

	/** Whether the view size is known, so the page image can be drawn. */
	public final boolean isReady() {
		return width > 1 && height > 1;
	}

	public final int getState() {
		return state;
	}

	public final void setState(int state) {
		this.state = state;
	}

	/** Starts drawing the page image for state: returns its canvas, on a cleared bitmap unless it holds that state already. */
	public final Canvas beginState(int state) {
		if (bitmap == null) {
			bitmap = obtain(width, height);
		}
		if (bitmap != null && this.state != state) bitmap.eraseColor(0);
		canvas.setBitmap(bitmap);
		this.state = bitmap != null ? state : 0;
		return canvas;
	}

	/** Marks the page image as not drawn. */
	public final void clear() {
		state = 0;
	}

	public final Bitmap getBitmap() {
		if (bitmap == null) {
			bitmap = obtain(width, height);
		}
		return bitmap;
	}

	/** The spare buffer. */
	public final Bitmap acquire() {
		if (spare == null) {
			spare = obtain(width, height);
		}
		return spare;
	}

	/** b becomes the spare buffer. */
	public final void release(Bitmap b) {
		spare = b;
	}

	/** Fills the spare buffer with color. */
	public final void clear(int color) {
		acquire().eraseColor(color);
	}
}
