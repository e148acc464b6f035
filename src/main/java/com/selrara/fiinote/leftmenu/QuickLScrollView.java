/*
 * A horizontal scroll view with its scroll bar turned off. It pushes one typeface down to every
 * TextView it contains at the moment setTypeface is called.
 */
package com.selrara.fiinote.leftmenu;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

/**
 * The scrolling quick-launch strip; labels inside it use the page's font.
 */
public class QuickLScrollView extends HorizontalScrollView {
	private Typeface typeface;

	public QuickLScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
	}

	public final void setTypeface(Typeface typeface) {
		this.typeface = typeface;
		apply(this);
	}

	/**
	 * Walks the view tree depth-first: TextViews get the typeface and are not descended into,
	 * while groups recurse into each child. Views added later keep their own typeface until
	 * setTypeface runs again.
	 */
	private void apply(View v) {
		if (v instanceof TextView) {
			((TextView) v).setTypeface(typeface);
		} else if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++)
				apply(g.getChildAt(i));
		}
	}
}
