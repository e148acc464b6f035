package com.selrara.fiinote.commonviews;

import android.os.Handler;
import android.os.Message;

/**
 * Message 1 reveals the guide text one more character every 70 ms until it is whole.
 */
final class GuideHandler extends Handler {
	final GuideWindowController owner;

	GuideHandler(GuideWindowController owner) {
		this.owner = owner;
	}

	@Override
	public final void handleMessage(Message msg) {
		if (msg.what == 1 && owner.text != null && owner.visibleChars < owner.text.length()) {
			owner.visibleChars++;
			owner.guideText.setText(owner.text.subSequence(0, owner.visibleChars));
			sendEmptyMessageDelayed(1, 70);
		}
	}
}
