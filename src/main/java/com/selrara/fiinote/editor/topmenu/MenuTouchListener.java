/*
 * Touch handling for the top menu's buttons. A down and up inside the view becomes
 * TopMenuController.onToolbarClick. In a FiiNote activity, holding the add or back button for 520
 * ms becomes a long press that MenuLongPressHandler runs.
 */
package com.selrara.fiinote.editor.topmenu;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.selrara.fiinote.editor.FiiNote;

final class MenuTouchListener implements View.OnTouchListener {
	final TopMenuController menu;
	boolean longPressFired;
	private final Handler longPressHandler;
	
	public MenuTouchListener(TopMenuController menu){
		this.menu = menu;
		longPressHandler = new MenuLongPressHandler(this);
	}
	
	@Override
	public final boolean onTouch(View v, MotionEvent e) {
		int a = e.getAction();
		int y = (int)e.getY();
		int x = (int)e.getX();
		if(a == MotionEvent.ACTION_DOWN) {
			longPressFired = false;
			// Drops a long press still pending from an earlier gesture.
			longPressHandler.removeMessages(2);
			menu.editor.editor.resetTouchState();
			menu.editor.editor.selection.clear();
			if(menu.editor instanceof FiiNote) {
				menu.editor.topMenuController.setActive(true);
				menu.editor.topMenu.hide();
			}
			// scrollButtons is not pressed in mode 0 unless the layout is wide.
			if(menu.wideLayout || menu.editor.currentMode!=0 || v!=menu.scrollButtons) {
				if(!(v instanceof TouchFilter) || ((TouchFilter)v).canPress(e))
					v.setPressed(true);
				// message 2 fires the long press on the add button and the list menu icon
				if(menu.editor instanceof FiiNote && (v==menu.addButton || v==menu.toolbarHelper.backButton)) {
					longPressHandler.sendMessageDelayed(longPressHandler.obtainMessage(2, v),520);
				}
			}
		}
		// Once the long press has fired, the rest of the gesture is ignored.
		if(!longPressFired) {
			if(a==MotionEvent.ACTION_CANCEL || (a==MotionEvent.ACTION_MOVE && (x<0 || y<0 || x>v.getWidth() || y>v.getHeight()))){
				longPressHandler.removeMessages(2);
				v.setPressed(false);
			}
			else if(a==MotionEvent.ACTION_UP) {
				// Lifting the finger before 520 ms cancels the long press.
				longPressHandler.removeMessages(2);
				boolean pressed = v.isPressed();
				if(pressed){
					TopMenuController.onToolbarClick(menu, v);
					v.setPressed(false);
				}
			}
		}
		return true;
	}

}
