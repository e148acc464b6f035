/*
 * Scrolls the menu scroll view one page to the right each time it runs.
 */
package com.selrara.fiinote.editor.topmenu;

import android.view.View;

final class PageDownRunnable implements Runnable {
	final MenuScrollView menuView;
	PageDownRunnable(MenuScrollView menuView){
		this.menuView = menuView;
	}
	 @Override
	 public final void run(){
		 menuView.pageScroll(View.FOCUS_RIGHT);
	 }
}
