/*
 * Handles long presses on dropdown rows and passes them only to listeners that also implement
 * DropdownLongListener.
 */
package com.selrara.fiinote.commonviews;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;

final class DropdownItemLongClickListener implements OnItemLongClickListener {
	final DropdownMenu menu;

	DropdownItemLongClickListener(DropdownMenu parent) {
		this.menu = parent;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
		// The instanceof check makes long-press support optional. A plain DropdownListener gets
		// false here, so the press is not consumed.
		if (menu.listener != null && menu.listener instanceof DropdownLongListener && ((DropdownLongListener) menu.listener).onItemLongClick(pos)) {
			try {
				menu.popupWindow.dismiss();
			} catch (Exception e) {
			}
			// Returning true consumes the long press, so no click follows it.
			return true;
		}

		return false;
	}
}
