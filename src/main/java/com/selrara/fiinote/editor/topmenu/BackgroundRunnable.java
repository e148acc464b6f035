/*
 * Runnable that, when run, sets the menu background drawable on the owning TopMenuController's
 * otherButton; it keeps no other state.
 */
package com.selrara.fiinote.editor.topmenu;

import com.selrara.fiinote.R;

final class BackgroundRunnable implements Runnable {
	final TopMenuController owner;

	BackgroundRunnable(TopMenuController topMenuController) {
		this.owner = topMenuController;
	}

	@Override
	public final void run() {
		this.owner.otherButton.setBackgroundResource(R.drawable.menu_background);
	}
}
