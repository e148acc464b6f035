package com.selrara.fiinote.commonviews;

import android.content.Context;
import android.util.AttributeSet;

/** The side-menu frame of the home screen and the browser; it flips no pages. */
public class SimpleScrollFrameLayout extends ScrollFrameLayout {
	public SimpleScrollFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
