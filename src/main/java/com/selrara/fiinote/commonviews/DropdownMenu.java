/*
 * Builds a dropdown popup: a ScrollIndicatorListView inside a focusable popup window that closes
 * on an outside touch. Helper listener objects route row clicks, long presses and dismissal back
 * through the public listener field, which callers may set or replace after construction.
 */
package com.selrara.fiinote.commonviews;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.PopupWindow;

import com.selrara.fiinote.R;
import com.selrara.fiinote.android.FiiPopupWindow;

public final class DropdownMenu {
	/**
	 * The helper listeners read this on each event, so it may be null or changed at any time.
	 */
	public DropdownListener listener;
	public ScrollIndicatorListView listView;
	public PopupWindow popupWindow;
	private BaseAdapter adapter;

	/**
	 * @param current index of the item shown as selected, negative for none
	 */
	public DropdownMenu(Context context, BaseAdapter adapter, int current, int width) {
		this.adapter = adapter; // adapter may be null.

		// current is passed on so the list can mark that row's image as selected once it is laid
		// out.
		listView = new ScrollIndicatorListView(context, current);
		LayoutParams par = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		listView.setLayoutParams(par);
		// With a null adapter the list starts empty. An adapter can be set later through the
		// public listView field.
		if (this.adapter != null)
			listView.setAdapter(adapter);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setOnItemClickListener(new DropdownItemClickListener(this));
		listView.setOnItemLongClickListener(new DropdownItemLongClickListener(this));

		popupWindow = new FiiPopupWindow(listView, width, LayoutParams.WRAP_CONTENT, true);
		popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.list_menu_bk));
		popupWindow.setOnDismissListener(new DropdownDismissListener(this));
	}

	public void dismiss() {
		if (popupWindow != null)
			try {
				popupWindow.dismiss();
			} catch (Exception e) {
			}
	}
}
