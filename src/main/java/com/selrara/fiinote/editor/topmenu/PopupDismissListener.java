/*
 * Dismiss callback for a popup menu's window; it keeps the menu but takes no action.
 */
package com.selrara.fiinote.editor.topmenu;

import android.widget.PopupWindow;

final class PopupDismissListener implements PopupWindow.OnDismissListener {
	final PopupMenu popup;

	PopupDismissListener(PopupMenu popup) {
		this.popup = popup;
	}

	@Override
	public final void onDismiss() {
		
	}
}
