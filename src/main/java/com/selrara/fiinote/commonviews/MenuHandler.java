/*
 * Runs the delayed message that MenuTouchListener posts 480 ms after a press. It hides the
 * overlay, turns off the FAB menu setting and collapses the menu.
 */
package com.selrara.fiinote.commonviews;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.selrara.fiinote.storage.AppSettings;

final class MenuHandler extends Handler {
	final MenuTouchListener touchListener;
	MenuHandler(MenuTouchListener t) {
		touchListener=t;
	}
	// long press on the menu button
	@Override
	public final void handleMessage(Message msg) {
		try {
			if(touchListener.menu.overlay!=null)
				touchListener.menu.overlayView.setVisibility(View.GONE);
			AppSettings.disableFabMenu();

			View v=(View)msg.obj;
			// With this set, onTouch ignores further events until the next ACTION_DOWN resets it.
			touchListener.longPressed=true;
			v.setPressed(false);
			touchListener.menu.collapse();
		}catch(Exception e) {
			
		}
	}
}
