package com.selrara.fiinote.leftmenu;

import android.view.View;

/**
 * A button of the strip in its editor: a tap moves it to the front, a long press removes it.
 */
final class LaunchItemEditListener implements View.OnClickListener, View.OnLongClickListener {
	final LaunchPanel panel;
	final LaunchItem item;

	LaunchItemEditListener(LaunchPanel panel, LaunchItem item) {
		this.panel = panel;
		this.item = item;
	}

	@Override
	public final void onClick(View v) {
		panel.moveToFront(item);
	}

	@Override
	public final boolean onLongClick(View v) {
		panel.remove(item);
		return true;
	}
}
