/*
 * Runnable that, when run, closes the keyboard by calling exit(false) on the toolbar's host cast
 * to FiiKeyboard.
 */
package com.selrara.fiinote.editor.core;

import com.selrara.fiinote.wxapi.FiiKeyboard;

final class KeyboardDismissTask implements Runnable {
   final EditorToolbar2 owner;

   KeyboardDismissTask(EditorToolbar2 toolbar) {
      owner = toolbar;
   }

   @Override
   public final void run() {
      ((FiiKeyboard) owner.host).exit(false);
   }
}
