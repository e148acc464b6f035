/*
 * A TextView set to one line after its XML attributes apply, so layout attributes cannot make it
 * wrap.
 */
package com.selrara.fiinote.commonviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Single-line title of the browser bar.
 */
public class SimpleTextView extends TextView {
	public SimpleTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSingleLine(true);
	}
}
