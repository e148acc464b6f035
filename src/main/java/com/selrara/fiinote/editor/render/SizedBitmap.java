package com.selrara.fiinote.editor.render;

import android.graphics.Bitmap;

/** An export bitmap that may carry a footer strip below the page. */
public final class SizedBitmap {
	private final Bitmap bitmap;
	private final boolean footer;

	private SizedBitmap(final Bitmap bitmap, final boolean footer) {
		this.bitmap = bitmap;
		this.footer = footer;
	}

	/** Allocates the bitmap (an OutOfMemoryError goes to the caller). */
	public static SizedBitmap create(final int width, final int height, final boolean footer) {
		return new SizedBitmap(Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888), footer);
	}

	public final Bitmap getBitmap() {
		return bitmap;
	}

	public final int getWidth() {
		return bitmap.getWidth();
	}

	public final int getHeight() {
		return bitmap.getHeight();
	}

	public final boolean hasFooter() {
		return footer;
	}

	public final void recycle() {
		bitmap.recycle();
	}
}
