package com.selrara.fiinote.commonviews;

/**
 * A screen that holds cached bitmaps and frees them before it closes.
 */
public interface ActivityCallback {
	void releaseResources();
}
