package com.selrara.fiinote.editor.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Repeats while a finger rests on the first (message 0) or last (message 1) page dot: the dots
 * move one page back or on, and the hint follows.
 */
final class HintHandler extends Handler {
	private final EditorOverlay overlay;

	HintHandler(EditorOverlay overlay) {
		super(Looper.getMainLooper());
		this.overlay = overlay;
	}

	@Override
	public final void handleMessage(Message msg) {
		if (msg.what == 0) {
			if (overlay.firstPage > 0) {
				overlay.firstPage--;
			}
			overlay.scrollPageBy(0);
		} else if (msg.what == 1) {
			overlay.firstPage++;
			overlay.scrollPageBy(overlay.hintIndex);
		}
		overlay.editor.invalidate();
	}
}
