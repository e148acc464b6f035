/*
 * Maps a tapped alignment button to a Layout.Alignment, passes it to the editor's cursor helper,
 * and refreshes the menu's alignment icon only when that call returns true.
 */
package com.selrara.fiinote.editor.topmenu;

import android.text.Layout;
import android.view.View;

import com.selrara.fiinote.R;

final class AlignmentClickListener implements View.OnClickListener {
    final MenuClickListener topMenu;

    AlignmentClickListener(MenuClickListener menu) {
        topMenu = menu;
    }

    public final void onClick(View button) {
        // Any id other than laynormal or layop falls through to ALIGN_CENTER.
        Layout.Alignment alignment = button.getId() == R.id.laynormal ? Layout.Alignment.ALIGN_NORMAL :
                button.getId() == R.id.layop ? Layout.Alignment.ALIGN_OPPOSITE :
                        Layout.Alignment.ALIGN_CENTER;
        if (topMenu.menuView.activity.editor.cursorHelper.setAlignment(alignment))
            topMenu.menuView.updateAlignIcon();
    }
}
