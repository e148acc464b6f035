package com.selrara.fiinote.dlg;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The web view of the page viewer.
 */
public class CropWebView extends WebView {
	public CropWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
