/*
 * Handles editor messages: code 2 focuses the editor and opens the soft keyboard, and code 3
 * refreshes the editor's input handler.
 */
package com.selrara.fiinote.editor;

import android.os.Handler;
import android.os.Message;

final class EditorMessageHandler2 extends Handler {
    final FiiNoteBase base;
    EditorMessageHandler2(FiiNoteBase base) {
        this.base = base;
    }
	@Override
	public final void handleMessage(Message msg) {
		// Messages that arrive after the screen starts finishing are dropped, and failures in
		// either action are swallowed.
		if (!base.isFinishing())
			if (msg.what == 2) {
				// The keyboard is shown only in keyboard view modes.
				if (ViewModeUtils.isKeyboardMode(base.currentMode))
					try {
						base.editor.requestFocus();
						base.inputMethodManager.showSoftInput(base.editor, 0);
					} catch (Exception e) {
					}
			} else if (msg.what == 3) {
				try {
					base.editor.inputHandler.update();
				} catch (Exception e) {
				}
			}
	}
}
