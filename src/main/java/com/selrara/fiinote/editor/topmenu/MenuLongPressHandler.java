/*
 * Runs the long press that MenuTouchListener schedules, but only while a FiiNote activity is not
 * finishing. It sets longPressFired so that the following up event is ignored, and unpresses the
 * view. It then shows the recent menu for the add or back button, or the popup menu for any other
 * view.
 */
package com.selrara.fiinote.editor.topmenu;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.selrara.fiinote.editor.FiiNote;

final class MenuLongPressHandler extends Handler{
	final MenuTouchListener touchListener;
	
	MenuLongPressHandler(MenuTouchListener touchListener){
		this.touchListener = touchListener;
	}

	@Override
	public final void handleMessage(Message msg) {
		if(touchListener.menu.editor instanceof FiiNote && !touchListener.menu.editor.isFinishing()){
			try{
				View v = (View)msg.obj;
				touchListener.longPressFired = true;
				v.setPressed(false);
				if(v == touchListener.menu.addButton || v == touchListener.menu.toolbarHelper.backButton){
					touchListener.menu.editor.setKeyboardShown(true);
					touchListener.menu.showRecentMenu();
				}
				else{
					touchListener.menu.showPopupMenu(v);
				}
			}catch(Exception e){}
		}
	}

}
