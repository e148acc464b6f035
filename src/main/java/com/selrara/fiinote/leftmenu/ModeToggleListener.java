/*
 * Toggles the default grid from the drawing settings panel. It flips the check view and stores 1
 * or 0 as the default grid.
 */
package com.selrara.fiinote.leftmenu;

import android.view.View;

import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.AppSettings;

final class ModeToggleListener implements View.OnClickListener {
    final DrawingSettingsPanel menuItem;

    ModeToggleListener(DrawingSettingsPanel panel) {
        this.menuItem = panel;
    }

    @Override
    public final void onClick(View view) {
        boolean gridEnabled = !this.menuItem.gridContainerCheck.isSelected();
        this.menuItem.gridContainerCheck.setSelected(gridEnabled);
        AppSettings.setDefGrid(gridEnabled ? 1 : 0);
        // Only when the editor's previous mode is 3 is the editor cache reset to state 0 and the
        // editor redrawn.
        if (this.menuItem.activity instanceof FiiNote && ((FiiNote) this.menuItem.activity).previousMode == 3) {
            ((FiiNote) this.menuItem.activity).editor.cache.setState(0);
            ((FiiNote) this.menuItem.activity).editor.invalidate();
        }
    }
}
