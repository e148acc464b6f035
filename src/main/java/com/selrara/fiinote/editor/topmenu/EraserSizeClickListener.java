/*
 * Sets the eraser size from the tapped button, then updates the eraser icon and redraws the
 * editor. It turns the selection on only for the knife. Sizes 5, 20 and 40 come from the small,
 * middle and big buttons. The knife uses -1, and ToolSelectClickListener tests for that negative
 * size. Any other button only clears the selection and turns it off.
 */
package com.selrara.fiinote.editor.topmenu;

import android.view.View;

import com.selrara.fiinote.R;
import com.selrara.fiinote.drawing.Constants;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.widgets.ViewUtils;

final class EraserSizeClickListener implements View.OnClickListener {
    final MenuClickListener topMenu;

    EraserSizeClickListener(MenuClickListener menu) {
        topMenu = menu;
    }

    public final void onClick(View button) {
        // Returns without action when the eraser button is not built or no note is loaded, since
        // the code below reads currentNote.isDark() and sets the button's image.
        if (topMenu.menuView.eraserButton == null || AppSettings.currentNote == null)
            return;

        // Picks the icon variant: dark notes get the _b drawables, light notes the _w drawables.
        boolean isDark = AppSettings.currentNote.isDark();

        if (button.getId() == R.id.e_small) {
            topMenu.menuView.activity.colorPicker.setEraserSize(5.0F);
            // The default tool is applied only after setEraserSize, with the same arguments in
            // every size branch.
            Constants.ItemRendererRegistry.defaultTool.apply(20, topMenu.menuView.activity, topMenu.menuView.activity.colorPicker);
            topMenu.menuView.eraserButton.setImageResource(isDark ? R.drawable.eraser_b : R.drawable.eraser_w);
            ViewUtils.styleIcon(topMenu.menuView.eraserButton);
            topMenu.menuView.activity.editor.invalidate();
        } else if (button.getId() == R.id.e_middle) {
            topMenu.menuView.activity.colorPicker.setEraserSize(20.0F);
            Constants.ItemRendererRegistry.defaultTool.apply(20, topMenu.menuView.activity, topMenu.menuView.activity.colorPicker);
            topMenu.menuView.eraserButton.setImageResource(isDark ? R.drawable.eraser_b : R.drawable.eraser_w);
            ViewUtils.styleIcon(topMenu.menuView.eraserButton);
            topMenu.menuView.activity.editor.invalidate();
        } else if (button.getId() == R.id.e_big) {
            topMenu.menuView.activity.colorPicker.setEraserSize(40.0F);
            Constants.ItemRendererRegistry.defaultTool.apply(20, topMenu.menuView.activity, topMenu.menuView.activity.colorPicker);
            topMenu.menuView.eraserButton.setImageResource(isDark ? R.drawable.eraser_b : R.drawable.eraser_w);
            ViewUtils.styleIcon(topMenu.menuView.eraserButton);
            topMenu.menuView.activity.editor.invalidate();
        } else if (button.getId() == R.id.e_knife) {
            // -1 marks the knife eraser, which also gets its own icon pair instead of the plain
            // eraser icon.
            topMenu.menuView.activity.colorPicker.setEraserSize(-1.0F);
            Constants.ItemRendererRegistry.defaultTool.apply(20, topMenu.menuView.activity, topMenu.menuView.activity.colorPicker);
            topMenu.menuView.eraserButton.setImageResource(isDark ? R.drawable.e_knife_b : R.drawable.e_knife_w);
            ViewUtils.styleIcon(topMenu.menuView.eraserButton);
            topMenu.menuView.activity.editor.invalidate();
        } else {
            // Buttons other than the four sizes skip the size, icon and redraw steps.
            topMenu.menuView.activity.editor.selection.clear();
        }

        // Runs after every branch, including the fallback. The knife turns the selection on and
        // shows the cell handler with (0, true, 0); any other button turns the selection off.
        if (button.getId() == R.id.e_knife) {
            topMenu.menuView.activity.editor.selection.setActive(true);
            topMenu.menuView.activity.editor.cellHandler.show(0, true, 0);
        } else {
            topMenu.menuView.activity.editor.selection.setActive(false);
        }
    }
}
