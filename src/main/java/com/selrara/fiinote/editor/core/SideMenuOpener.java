/*
 * Runnable posted after a long swipe on the side handle: shows the recent pages layout with a
 * RecentPagesPanel, opens the frame with duration 250 and redraws both views.
 */
package com.selrara.fiinote.editor.core;

import com.selrara.fiinote.R;
import com.selrara.fiinote.leftmenu.RecentPagesPanel;

final class SideMenuOpener implements Runnable {
	final SideMenuHandle owner;

	SideMenuOpener(SideMenuHandle owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.note.pageScrollFrame.showLayout(R.layout.nest_menu_recent_layout, false, false, null, false);
		new RecentPagesPanel(owner.note, true);
		owner.openPage(250);
		owner.editor.invalidate();
		owner.note.pageScrollFrame.invalidate();
	}
}
