/*
 * Handles IdleTimer's message by running the callback if it is active, otherwise waiting another
 * second; exceptions from the callback are discarded.
 */
package com.selrara.fiinote.editor.core.calc;

import android.os.Handler;
import android.os.Message;

final class TimerHandler extends Handler{
	TimerHandler(IdleTimer timer){
		this.timer = timer;
	}
	@Override
	public final void handleMessage(Message msg){
		try{
			if (!timer.callback.isActive()) {
				timer.start();
			} else {
				timer.callback.run();
			}
		} catch (Exception ex) {}
	}

	final IdleTimer timer;

}
