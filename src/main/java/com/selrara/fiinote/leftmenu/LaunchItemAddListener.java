package com.selrara.fiinote.leftmenu;

import android.view.View;

/**
 * Adds an action or an app to the end of the quick-launch strip.
 */
final class LaunchItemAddListener implements View.OnClickListener {
	final LaunchPanel panel;
	final LaunchItem item;

	LaunchItemAddListener(LaunchPanel panel, LaunchItem item) {
		this.panel = panel;
		this.item = item;
	}

	@Override
	public final void onClick(View v) {
		LaunchItem copy = new LaunchItem();
		copy.type = item.type;
		copy.packageName = item.packageName;
		copy.className = item.className;
		copy.icon = item.icon;
		panel.add(copy);
	}
}
