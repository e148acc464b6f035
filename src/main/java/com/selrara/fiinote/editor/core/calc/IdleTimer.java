/*
 * Runs a callback after input goes quiet: start and schedule replace any pending message 1, so
 * only the latest delay counts, and restart runs the callback at once when it is active.
 */
package com.selrara.fiinote.editor.core.calc;

import android.os.Handler;

public final class IdleTimer {
	
	final TimerCallback callback;

	public IdleTimer(TimerCallback callback){
		this.callback = callback;
	}
	
	public final void start(){
		schedule(1000);
	}
	
	public final void schedule(long time){
		h.removeMessages(1);
		h.sendMessageDelayed(h.obtainMessage(1), time);
	}
	
	public final void restart(){
		h.removeMessages(1);
		if (!callback.isActive()) {
			schedule(1000);
		} else {
			callback.run();
		}
	}
	
	public final void cancel(){
		h.removeMessages(1);
	}
	
	private final Handler h = new TimerHandler(this);
}
