package com.selrara.fiinote.dlg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The web view of the page viewer; it can hand out the part of the page on screen as a picture.
 */
public class CropWebView extends WebView {
	public CropWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public final Bitmap capture() {
		if (getWidth() == 0 || getHeight() == 0)
			return null;
		Bitmap b = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.translate(-getScrollX(), -getScrollY());
		draw(c);
		return b;
	}
}
