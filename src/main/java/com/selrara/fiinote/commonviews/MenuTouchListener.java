/*
 * Turns touches on the menu button into a tap, a long press or an upward drag. ACTION_DOWN presses
 * the view, expands the menu and schedules MenuHandler. The moved and longPressed flags then
 * decide how later events end.
 */
package com.selrara.fiinote.commonviews;

import static com.selrara.fiinote.storage.AppSettings.load;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.selrara.fiinote.storage.AppSettings;

final class MenuTouchListener implements View.OnTouchListener {
	final FloatingActionsMenu menu;
	MenuTouchListener(FloatingActionsMenu m) {
		menu=m;
		handler=new MenuHandler(this);
	}
	private final Handler handler;
	private boolean moved;
	boolean longPressed;
	
	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		final int action=event.getAction();
		final int y=(int) event.getY();
		final int x=(int) event.getX();
		
		if(action==MotionEvent.ACTION_DOWN) {
			moved=false;
			longPressed=false;
			// Drops any long-press message from an earlier touch before scheduling a new one.
			handler.removeMessages(0);
			v.setPressed(true);
			if(menu.overlay!=null && !menu.locked) {
				menu.setExpanded(true);
				if(load(null).fabMenu)
					menu.overlayView.setVisibility(View.VISIBLE);
			}
			handler.sendMessageDelayed(handler.obtainMessage(0,v), 480);
		}
		if(!longPressed) {
			// Reacts to a cancel, or to the first move that leaves the button's bounds.
			if(action==MotionEvent.ACTION_CANCEL || (action==MotionEvent.ACTION_MOVE && !moved && (x<0||y<0||x>v.getWidth()||y>v.getHeight()))) { 
				if(v.isPressed()) {
					if(!menu.locked && menu.overlay!=null) {
						// Dragging above the button keeps the overlay up, marks the gesture as
						// moved and cancels the long press.
						if(action==MotionEvent.ACTION_MOVE && y<0) {
							handler.removeMessages(0);
							moved=true;
							menu.overlayView.setVisibility(View.VISIBLE);
							return true;
						}
						menu.setExpanded(false);
						menu.overlayView.setVisibility(View.GONE);
					}
					handler.removeMessages(0);
					v.setPressed(false);
				}
			}else if(action==MotionEvent.ACTION_UP) {
				// A release after an upward drag acts like a long press: the FAB menu is turned
				// off and the menu collapses.
				if(moved) {
					try {
						if(menu.overlay!=null)
							menu.overlayView.setVisibility(View.GONE);
						AppSettings.disableFabMenu();
						v.setPressed(false);
						menu.collapse();
						return true;
					}catch(Exception e){
					}
				}
				if(!menu.locked && menu.overlay!=null) {
					menu.setExpanded(false);
					menu.overlayView.setVisibility(View.GONE);
				}
				handler.removeMessages(0);
				// Counts as a click only if the view is still pressed, that is, the finger never
				// left the bounds.
				if(v.isPressed()) {
					v.setPressed(false);
					if(!menu.locked && menu.clickListener!=null)
						menu.clickListener.onClick(v);
					else
						menu.collapse();
				}
			}
		}
		return true;
	}
}
