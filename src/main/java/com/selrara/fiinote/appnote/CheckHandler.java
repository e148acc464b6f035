package com.selrara.fiinote.appnote;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Message 0 every second: the floating note is shown while the device is unlocked and hidden on the
 * lock screen, and the restart alarm is kept armed.
 */
final class CheckHandler extends Handler {
	final AppNoteService service;

	CheckHandler(AppNoteService service) {
		super(Looper.getMainLooper());
		this.service = service;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what != 0)
			return;
		if (service.km != null && service.km.isKeyguardLocked())
			service.hideFloat();
		else
			service.showFloat();
		service.scheduleAlarm();
		sendEmptyMessageDelayed(0, 1000);
	}
}
