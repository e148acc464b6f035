/*
 * Handles taps in the font size popup: three buttons store a size level on the toolbar and pass it
 * to the host, and the others refresh the drawer. The editor then redraws and the popup closes.
 */
package com.selrara.fiinote.editor.core;

import android.view.View;
import android.widget.PopupWindow;

import com.selrara.fiinote.R;
import com.selrara.fiinote.wxapi.ImeHost;

final class FontSizeClickListener implements View.OnClickListener {
   final EditorToolbar2 owner;
   final PopupWindow popup;

   FontSizeClickListener(EditorToolbar2 toolbar, PopupWindow w) {
      owner = toolbar;
      popup = w;
   }

   @Override
   public final void onClick(View v) {
      // The chained assignment keeps owner.sizeLevel equal to the value passed to
      // setCandidateIndex; e_knife matches no branch and only reaches the redraw and dismiss
      // below.
      if (v.getId() == R.id.e_small) {
         ((ImeHost) owner.host).setCandidateIndex(owner.sizeLevel = 5);
      } else if (v.getId() == R.id.e_middle) {
         ((ImeHost) owner.host).setCandidateIndex(owner.sizeLevel = 20);
      } else if (v.getId() == R.id.e_big) {
         ((ImeHost) owner.host).setCandidateIndex(owner.sizeLevel = 40);
      } else if (v.getId() != R.id.e_knife) {
         owner.host.getEditor().drawer.refresh();
      }

      owner.host.getEditor().invalidate();
      popup.dismiss();
   }
}
