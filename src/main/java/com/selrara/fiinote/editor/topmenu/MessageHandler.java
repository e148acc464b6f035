/*
 * Handler for the two-step hide of a MessageBar: what 1 makes the strip invisible and clears its
 * message, and any other what starts the fade and queues what 1 after 900 ms.
 */
package com.selrara.fiinote.editor.topmenu;

import android.os.Handler;
import android.os.Message;
import android.view.View;

final class MessageHandler extends Handler {
	final MessageBar owner;

	MessageHandler(MessageBar messageBar) {
		this.owner = messageBar;
	}

	@Override
	public final void handleMessage(Message msg) {
		// Once the activity is finishing, every step is ignored.
		if (this.owner.activity.isFinishing())
			return;
		if (msg.what == 1) {
			this.owner.messageView.setVisibility(View.INVISIBLE);
			this.owner.message = null;
		} else {
			this.owner.messageView.startAnimation(this.owner.fadeOut);
			this.owner.hideHandler.sendEmptyMessageDelayed(1, 900L);
		}
	}
}
