/*
 * Forwards the popup window's dismiss event to the owning DropdownMenu's listener, doing nothing
 * when no listener is set.
 */
package com.selrara.fiinote.commonviews;

import android.widget.PopupWindow;

final class DropdownDismissListener implements PopupWindow.OnDismissListener {
	final DropdownMenu menu;

	DropdownDismissListener(DropdownMenu parent) {
		this.menu = parent;
	}

	@Override
	public void onDismiss() {
		if (menu.listener != null) {
			menu.listener.onDismiss();
		}
	}
}
