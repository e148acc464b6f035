/*
 * Drives key repeat for held toolbar keys. While the guards hold, each message performs the held
 * key's action and posts the next message 80 ms later, so one press keeps inserting or deleting.
 * The first message also fires the toolbar's long-press action once. Index 2 opens the writing
 * menu instead and posts nothing further.
 */
package com.selrara.fiinote.editor.core;

import android.os.Handler;
import android.os.Message;

import com.selrara.fiinote.R;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.editor.FiiNoteBase;
import com.selrara.fiinote.leftmenu.NestMenu;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.wxapi.FiiKeyboard;

final class RepeatKeyHandler extends Handler {
   final EditorToolbar2 owner;

   RepeatKeyHandler(EditorToolbar2 toolbar) {
      owner = toolbar;
   }

   @Override
   public final void handleMessage(Message msg) {
      // The repeat chain stops here once the toolbar leaves mode 1, the host is finishing, there
      // is no current note, or the host is neither a FiiNote nor a FiiKeyboard.
      if (owner.mode == 1 && !owner.host.isFinishing() && AppSettings.currentNote != null && (owner.host instanceof FiiNote || owner.host instanceof FiiKeyboard)) {
         if (!owner.longPressed) {
            owner.onLongPress();
         }

         if (owner.pressedIndex == 2) {

            if (owner.host instanceof FiiNote) {
               ((FiiNote) owner.host).pageScrollFrame.showLayout(R.layout.nest_menu_write_layout, true, true, null, false);
               new NestMenu(((FiiNote) owner.host));
            }

         } else {
            if (owner.pressedIndex == 3) {
               owner.editor.cursorHelper.insertText(" ", false, true);
            } else if (owner.pressedIndex == 4) {
               owner.editor.cursorHelper.insertText("\n", false, true);
            } else if (owner.pressedIndex == 5) {
               if (owner.host instanceof FiiNoteBase) {
                  // pending is cleared before deleting so only a key set during the delete is
                  // processed, with the top menu suppressed meanwhile.
                  owner.host.getKeyHandler().pending = null;
                  owner.host.getTopMenu().suppressed = true;
                  owner.editor.cursorHelper.deleteChars(1);
                  owner.host.getTopMenu().suppressed = false;

                  // The key picked up during the deletion is replayed, animated unless noAnimation
                  // is set, and the popup refreshes only when processKey reports true.
                  if (owner.host.getEditor().processKey(owner.host.getKeyHandler().pending, !AppSettings.load(null).noAnimation)) {
                     owner.editor.popup.refresh();
                  }
               } else {
                  owner.editor.cursorHelper.deleteChars(1);
               }
            }

            // keeps repeating the key while it is held
            sendMessageDelayed(Message.obtain(RepeatKeyHandler.this, 2), 80);
         }
      }
   }
}
