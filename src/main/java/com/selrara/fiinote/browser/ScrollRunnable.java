package com.selrara.fiinote.browser;

import com.selrara.fiinote.R;
import com.selrara.fiinote.leftmenu.RecentPagesPanel;

/**
 * A long swipe over the grid opens the recent pages in the side menu.
 */
final class ScrollRunnable implements Runnable {
	final ScrollGridView grid;

	ScrollRunnable(ScrollGridView grid) {
		this.grid = grid;
	}

	@Override
	public final void run() {
		BrowserActivity activity = grid.activity;
		activity.pageScrollFrame.showLayout(R.layout.nest_menu_recent_layout, false, true, null, false);
		new RecentPagesPanel(activity, true);
		activity.pageScrollFrame.invalidate();
	}
}
