/*
 * Routes a click on a dropdown row to the menu's listener and decides whether the popup closes.
 */
package com.selrara.fiinote.commonviews;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

final class DropdownItemClickListener implements OnItemClickListener {
	final DropdownMenu menu;

	DropdownItemClickListener(DropdownMenu parent) {
		this.menu = parent;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A listener that returns false keeps the popup open. With no listener, every click closes
		// it.
		if (menu.listener == null || menu.listener.onItemClick(position))
			try {
				menu.popupWindow.dismiss();
			} catch (Exception e) {
			}
	}
}
