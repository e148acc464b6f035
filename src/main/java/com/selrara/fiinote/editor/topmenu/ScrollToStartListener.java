/*
 * On click, sets the page scroll frame's start position to 0, then calls selectToolFor(true) on
 * the menu view.
 */
package com.selrara.fiinote.editor.topmenu;

import android.view.View;

final class ScrollToStartListener implements View.OnClickListener {
	final MenuScrollView menuView;
	
	ScrollToStartListener(MenuScrollView menuView){
		this.menuView = menuView;
	}
	
	@Override
	public final void onClick(View v) {
		menuView.activity.pageScrollFrame.setStartPosition(0);
		menuView.selectToolFor(true);
	}
}
