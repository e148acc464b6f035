/*
 * Wraps a click listener so the given popup menu is dismissed right after the wrapped listener has
 * handled the click.
 */
package com.selrara.fiinote.editor.topmenu;

import android.view.View;

final class ClickDismissListener implements View.OnClickListener {
	final PopupMenu popup;
	final View.OnClickListener listener;

	ClickDismissListener(PopupMenu popup, View.OnClickListener listener) {
		this.popup = popup;
		this.listener = listener;
	}

	@Override
	public final void onClick(View item) {
		listener.onClick(item);
		popup.dismiss();
	}
}
