package com.selrara.fiinote.calendar;

import android.graphics.Bitmap;

/**
 * The months before (front) and after (back) the shown one, drawn for the page-turn preview.
 */
public final class BitmapCache {
	public Bitmap front;
	public Bitmap back;
}
