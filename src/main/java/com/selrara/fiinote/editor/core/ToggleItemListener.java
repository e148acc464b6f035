/*
 * Handles the lock dropdown: position 0 locks the host, 1 unlocks it and any other position shows
 * the toolbar; every click reports itself handled.
 */
package com.selrara.fiinote.editor.core;

import com.selrara.fiinote.commonviews.DropdownListener;

final class ToggleItemListener implements DropdownListener {
   final EditorToolbar2 owner;

   ToggleItemListener(EditorToolbar2 toolbar) {
      owner = toolbar;
   }

   @Override
   public final void onDismiss() {}

   @Override
   public final boolean onItemClick(int v) {
      if (v == 0) {
         owner.host.setLocked(true);
      } else if (v == 1) {
         owner.host.setLocked(false);
      } else {
         owner.host.getToolbar().show();
      }
      return true;
   }
}
