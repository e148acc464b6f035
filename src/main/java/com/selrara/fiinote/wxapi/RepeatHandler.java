/*
 * Auto-repeats held toolbar keys. Each message marks a long press, repeats the action for
 * selectedIndex 5, 6 or 7, and schedules itself again 80 ms later. The loop stops only when
 * HwToolbar removes message 2 or the host is finishing.
 */
package com.selrara.fiinote.wxapi;

import android.os.Handler;
import android.os.Message;

final class RepeatHandler extends Handler {
	final HwToolbar toolbar;
	
	RepeatHandler(HwToolbar toolbar) {
		super();
		this.toolbar=toolbar;
	}
	
	@Override
	public final void handleMessage(Message msg) {
		if (toolbar.host.isFinishing())
			return;
		if (!toolbar.longPressed)
			toolbar.longPressed=true;
		if (toolbar.selectedIndex==5)
			toolbar.host.getEditor().cursorHelper.insertText(" ", false, true);
		else if (toolbar.selectedIndex==6)
			toolbar.host.getEditor().cursorHelper.insertText("\n", false, true);
		else if (toolbar.selectedIndex==7)
			toolbar.host.getEditor().cursorHelper.deleteChars(1);
		sendMessageDelayed(Message.obtain(this, 2),80);
	}
}
