/*
 * Rebuilds a vertical column of rows from a title array on each setItems call. A binder set
 * beforehand rewrites each title and gets each row with its index and layout params before the row
 * is added; without one, titles show as given.
 */
package com.selrara.fiinote.commonviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.selrara.fiinote.leftmenu.RectangleTextView;

/**
 * A column of RectangleTextView rows, one per title; the binder gives each row its action.
 */
public class RectTextViewGroup extends LinearLayout {
	private MenuItemRenderer binder;

	public RectTextViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public final void setItemBinder(MenuItemRenderer binder) {
		this.binder = binder;
	}

	public final void clearItems() {
		removeAllViews();
	}

	public final void resetSelection() {
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).setSelected(false);
	}

	/**
	 * Old rows are removed first, so getItem indices match this array; a binder set later does not
	 * reach rows already built.
	 */
	public final void setItems(String[] titles) {
		removeAllViews();
		for (int i = 0; i < titles.length; i++) {
			RectangleTextView row = new RectangleTextView(getContext(), null);
			LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			row.setText(binder != null ? binder.transform(titles[i]) : titles[i]);
			if (binder != null)
				binder.bindView(row, i, params);
			addView(row, params);
		}
	}

	public final View getItem(int index) {
		return getChildAt(index);
	}
}
