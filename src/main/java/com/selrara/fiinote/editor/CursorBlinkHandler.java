/*
 * Drives the editor's text cursor. Message 2 toggles the blink every 300 ms; any other message
 * keeps a tick aligned to whole seconds.
 */
package com.selrara.fiinote.editor;

import android.os.Handler;
import android.os.Message;

final class CursorBlinkHandler extends Handler {
    final EditorScreen editor;

    CursorBlinkHandler(EditorScreen editor) {
        this.editor = editor;
    }

    /**
     * Message 2 blinks the cursor; any other message reschedules the one-second tick.
     * 
     */
    @Override
    public final void handleMessage(Message msg) {
        if (editor.cursorTarget == null)
            return;
        if (msg.what == 2) {
            if (editor.cursor != null) {
                editor.cursor.blink();
                editor.context.editor.invalidate();
                // Re-posts through editor.handler, so blinking continues until cursorTarget or
                // cursor is cleared.
                editor.handler.sendEmptyMessageDelayed(2, 300);
            }
            return;
        }
        if (editor.paused || !editor.visible)
            return;
        int elapsed = editor.elapsedMs();
        // Aligns to the next second boundary: an elapsed of 2350 gives 1000 - 350 = 650 ms.
        sendMessageDelayed(obtainMessage(1), 1000 - elapsed % 1000);
    }
}
