/*
 * Applies the text style picked in the style popup through the editor's cursor helper, then
 * redraws the editor and closes the popup.
 */
package com.selrara.fiinote.editor.core;

import android.view.View;
import android.widget.PopupWindow;

import com.selrara.fiinote.R;

final class StyleClickListener implements View.OnClickListener {
   final EditorToolbar2 owner;
   final PopupWindow popup;

   StyleClickListener(EditorToolbar2 toolbar, PopupWindow w) {
      owner = toolbar;
      popup = w;
   }

   @Override
   public final void onClick(View v) {

      // The two script buttons share setScript with values 1 and 2, and any id not matched here
      // falls through to clearStyle.
      if (v.getId() == R.id.bold_w) {
         owner.host.getEditor().cursorHelper.applyBold();
      } else if (v.getId() == R.id.u_w) {
         owner.host.getEditor().cursorHelper.applyUnderline();
      } else if (v.getId() == R.id.italic_w) {
         owner.host.getEditor().cursorHelper.applyItalic();
      } else if (v.getId() == R.id.strike_w) {
         owner.host.getEditor().cursorHelper.toggleStrike();
      } else if (v.getId() == R.id.sb_w) {
         owner.host.getEditor().cursorHelper.setScript(1);
      } else if (v.getId() == R.id.xb_w) {
         owner.host.getEditor().cursorHelper.setScript(2);
      } else {
         owner.host.getEditor().cursorHelper.clearStyle();
      }
      owner.host.getEditor().invalidate();
      popup.dismiss();
   }
}
