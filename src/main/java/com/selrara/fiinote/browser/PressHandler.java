/*
 * Runs the long-press message that PressTouchListener posts. Unless the activity is finishing, it
 * sets handled so the rest of that touch gives no click, and clears the pressed state. It then
 * toggles the recent list when the view is the category title, or reports a toolbar long click for
 * any other view.
 */
package com.selrara.fiinote.browser;

import android.os.Handler;
import android.os.Message;
import android.view.View;

final class PressHandler extends Handler
{
	final PressTouchListener owner;
	PressHandler(PressTouchListener owner)
	{
		this.owner= owner;
	}

	@Override
	public void handleMessage(Message message)
	{
		if(!owner.browser.isFinishing()) 
		{
			View view= (View)message.obj;
			owner.handled= true;
      view.setPressed(false);
      if(view == owner.browser.categoryTitle)
      {
      	owner.browser.toggleRecent();
      }
      else
      	owner.browser.onToolbarLongClick(view);
		}
	}
}
