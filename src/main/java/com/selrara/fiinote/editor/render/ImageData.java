package com.selrara.fiinote.editor.render;

import android.graphics.Bitmap;

/** A decoded picture and the sample size it was decoded with. */
public final class ImageData {
	public final Bitmap bitmap;
	public final int sampleSize;

	public ImageData(final Bitmap bitmap, final int sampleSize) {
		this.bitmap = bitmap;
		this.sampleSize = sampleSize;
	}
}
