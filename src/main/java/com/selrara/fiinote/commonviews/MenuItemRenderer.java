/*
 * Subclasses fill a RectangleTextView for each item index. transform returns titles unchanged
 * unless overridden.
 */
package com.selrara.fiinote.commonviews;

import android.view.ViewGroup;

import com.selrara.fiinote.leftmenu.RectangleTextView;

public abstract class MenuItemRenderer {
	public abstract void bindView(RectangleTextView view, int itemIndex, ViewGroup.LayoutParams layoutParams);
	public String transform(String title) {
		return title;
	}
}
