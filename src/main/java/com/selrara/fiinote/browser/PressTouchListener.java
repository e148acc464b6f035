/*
 * Touch handler for toolbar views that turns touches into clicks and, on the category title, into
 * a 520 ms long press as well. The long press is posted to PressHandler as message 2, and every
 * path that ends the press removes it. Once it has run, handled makes later events of that touch
 * be consumed without a click.
 */
package com.selrara.fiinote.browser;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

final class PressTouchListener implements View.OnTouchListener
{
	boolean handled;
	private int pressY;
  final BrowserActivity browser;
	private final Handler handler;
	
	public PressTouchListener(BrowserActivity activity)
	{
		this.browser= activity;
		handler= new PressHandler(this);
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		int action= event.getAction();
		int y= (int) event.getY();
		int x= (int) event.getX();
		if(action == MotionEvent.ACTION_DOWN) 
		{
			pressY= 0;
			handled= false;
			handler.removeMessages(2);
			pressY= y;
			// Other views, and every view while pickTitleRes is nonzero, get only the click path.
			if(browser.pickTitleRes == 0) 
			{
			  if(view == browser.categoryTitle) 
			  {
			    handler.sendMessageDelayed(handler.obtainMessage(2, view), 520);
			  }
			}
			view.setPressed(true);
		}
		
		if(handled)
			return true;
		// A cancel or a move outside the view's bounds drops the press, so the later release fires
		// no click.
		if(action == MotionEvent.ACTION_CANCEL || (action == MotionEvent.ACTION_MOVE && (x < 0 || y < 0 || x > view.getWidth() || y > view.getHeight()))) 
		{
			handler.removeMessages(2);
			view.setPressed(false);
		}
		else if(action == MotionEvent.ACTION_UP) 
		{
			handler.removeMessages(2);
			// A release counts as a click only if the press survived that far.
			if(view.isPressed()) 
			{
				browser.onToolbarClick(view);
				view.setPressed(false);
			}
		}
		return true;
	}
}
