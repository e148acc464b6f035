package com.selrara.fiinote.commonviews;

import android.os.Handler;
import android.os.Message;

/**
 * Message 1 starts the PagerBar's fade-out, which its onDraw then runs down.
 */
final class HideHandler extends Handler {
	final PagerBar bar;

	HideHandler(PagerBar bar) {
		this.bar = bar;
	}

	@Override
	public final void handleMessage(Message msg) {
		if (msg.what == 1 && bar.fadeTicks == -1) {
			bar.fadeTicks = 900;
			bar.invalidate();
		}
	}
}
