/*
 * Maps a dropdown position to an action. The two slots before firstIndex capture or pick an image.
 * The slots from firstIndex onward index into items to set the input mode. The slot just past
 * items resets the mode to 0.
 */
package com.selrara.fiinote.editor.core;

import com.selrara.fiinote.commonviews.DropdownListener;
import com.selrara.fiinote.editor.AttachmentPicker;
import com.selrara.fiinote.editor.FiiNoteBase;
import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.widgets.ViewUtils;
import com.selrara.fiinote.wxapi.EditorHost;
import com.selrara.fiinote.wxapi.ImeHost;

final class ItemSelectListener implements DropdownListener {
   final EditorToolbar2 owner;
   final int firstIndex;
   final int[] items;

   ItemSelectListener(EditorToolbar2 toolbar, int first, int[] arr) {
      owner = toolbar;
      firstIndex = first;
      items = arr;
   }

   @Override
   public final void onDismiss() {}

   @Override
   public final boolean onItemClick(int v) {
      // With firstIndex 2 and three items, position 0 captures, 1 picks, 2 to 4 select items[0] to
      // items[2] and 5 resets, so v is expected to lie from firstIndex-2 to
      // firstIndex+items.length.
      if (v == firstIndex - 2) {
         ((FiiNoteBase) owner.host).attachmentPicker.capture(51, true);
      } else if (v == firstIndex - 1) {
         AttachmentPicker.pickImage((FiiNoteBase) owner.host, 51, true, true);
      } else if (v == items.length + firstIndex) {
         ((ImeHost) owner.host).setMode(0);
         NoteItem.applyInputMode((EditorHost) owner.host, false, true);
      } else {
         ((ImeHost) owner.host).setMode(items[v - firstIndex]);
         NoteItem.applyInputMode((EditorHost) owner.host, ViewUtils.isSpecialMode(((ImeHost) owner.host).getCandidateCount()), true);
      }
      return true;
   }
}
