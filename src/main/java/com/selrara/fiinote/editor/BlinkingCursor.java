package com.selrara.fiinote.editor;

/**
 * The insert mark of the voice memo bar; the editor draws it only while shown is true.
 */
final class BlinkingCursor {
    boolean shown = true;

    final void blink() {
        shown = !shown;
    }
}
