/*
 * Turns a tapped brush button into one change on the editor's selection: a dash pattern, an arrow
 * end or a scale factor. Each setter returns whether the current brush supports the change, and a
 * false result shows a long toast.
 */
package com.selrara.fiinote.editor.topmenu;

import android.view.View;
import android.widget.Toast;

import com.selrara.fiinote.R;

final class BrushTypeClickListener implements View.OnClickListener {
    final MenuClickListener topMenu;

    BrushTypeClickListener(MenuClickListener menu) {
        topMenu = menu;
    }

    public final void onClick(View button) {
        // Clears any toast still on screen before this tap may show its own.
        topMenu.menuView.activity.cancelToast();

        boolean supported;
        // The dash values 1, 2 and 4 and the arrow values 8, 16 and 32 are each a distinct single
        // bit. Any id not listed here, including a fourth scale button, falls to the last branch
        // and sets scale 2.0.
        if (button.getId() == R.id.normal) {
            // The normal button resets both masks, arrows here and dashes on the next line, but
            // only the dash setter's result decides the toast.
            topMenu.menuView.activity.editor.selection.setArrowMask(0);
            supported = topMenu.menuView.activity.editor.selection.setDashMask(0);
        } else if (button.getId() == R.id.dot1)
            supported = topMenu.menuView.activity.editor.selection.setDashMask(1);
        else if (button.getId() == R.id.dot2)
            supported = topMenu.menuView.activity.editor.selection.setDashMask(2);
        else if (button.getId() == R.id.dot3)
            supported = topMenu.menuView.activity.editor.selection.setDashMask(4);
        else if (button.getId() == R.id.larrow)
            supported = topMenu.menuView.activity.editor.selection.setArrowMask(8);
        else if (button.getId() == R.id.rarrow)
            supported = topMenu.menuView.activity.editor.selection.setArrowMask(16);
        else if (button.getId() == R.id.darrow)
            supported = topMenu.menuView.activity.editor.selection.setArrowMask(32);
        else if (button.getId() == R.id.x05)
            supported = topMenu.menuView.activity.editor.selection.setScale(0.5F);
        else if (button.getId() == R.id.x067)
            supported = topMenu.menuView.activity.editor.selection.setScale(0.6666667F);
        else if (button.getId() == R.id.x15)
            supported = topMenu.menuView.activity.editor.selection.setScale(1.5F);
        else
            supported = topMenu.menuView.activity.editor.selection.setScale(2.0F);

        if (!supported)
            topMenu.menuView.activity.showToast(R.string.prompt_not_support_brush, Toast.LENGTH_LONG);
    }
}
