package com.selrara.fiinote.android;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * An AutoCompleteTextView that can open its list as soon as it gets the focus (showOnFocus), and
 * then offers it even for empty text.
 */
public class InstantAutoComplete extends AutoCompleteTextView {
	public boolean showOnFocus;

	public InstantAutoComplete(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean enoughToFilter() {
		return showOnFocus || super.enoughToFilter();
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (focused && showOnFocus && getAdapter() != null && getWindowToken() != null) {
			performFiltering(getText(), 0);
			showDropDown();
		}
	}
}
