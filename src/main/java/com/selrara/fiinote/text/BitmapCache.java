package com.selrara.fiinote.text;

import android.graphics.Bitmap;

/**
 * Two page snapshots (the page shown and the one turned to) kept while pages slide.
 */
public final class BitmapCache {
	public Bitmap front;
	public Bitmap back;

}
