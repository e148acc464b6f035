/*
 * Handles the calculator pad's delayed messages. Message 2 deletes one character, inserts the key
 * handler's pending text and posts itself again after 80 ms, so it repeats until it is removed
 * from the queue. Any other message carries a button index in arg1, clears that button's pressed
 * flag and redraws it.
 */
package com.selrara.fiinote.editor.core.calc;

import android.os.Handler;
import android.os.Message;

import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.AppSettings;

final class PadHandler extends Handler {
	final CalcPadView pad;
	PadHandler(CalcPadView pad) {
		this.pad = pad;
	}

	@Override
	public final void handleMessage(Message msg) {
		// Messages that arrive once the host is finishing are dropped, which also ends the repeat.
		if (pad.host.isFinishing()) return;
		if (msg.what == 2) {
			// Repeats the held key every 80 ms
			pad.longPressed = true;
			pad.host.getKeyHandler().pending = null;
			pad.host.getTopMenu().suppressed = true;
			((FiiNote)pad.host).editor.cursorHelper.deleteChars(1);			
			pad.host.getTopMenu().suppressed = false;
			pad.host.getEditor().insertSpanText(pad.host.getKeyHandler().pending, !AppSettings.load(null).rtl);
			sendMessageDelayed(Message.obtain(this, 2), 80);
		} else {
			int idx = msg.arg1;
			if (idx == -1) return;

			pad.buttonPressed[idx] = false;

			if (pad.buttonRects[idx] != null) {
				if (!pad.buttonRects[idx].isEmpty()) {
					// The float edges are truncated to int, so 1 is added to right and bottom to
					// cover the whole button.
					pad.invalidate((int)pad.buttonRects[idx].left, (int)pad.buttonRects[idx].top, (int)pad.buttonRects[idx].right + 1, (int)pad.buttonRects[idx].bottom + 1);
				}
			}
		}	
	}
}
