/*
 * Toggles the no-fill check on the drawing panel's fill bar. The stored default fill is the
 * inverse of the check: a selected no-fill check saves false, and a cleared one saves true.
 */
package com.selrara.fiinote.leftmenu;

import android.view.View;

import com.selrara.fiinote.R;
import com.selrara.fiinote.storage.AppSettings;

final class NoFillToggleListener implements View.OnClickListener {
    final DrawingSettingsPanel menuItem;

    NoFillToggleListener(DrawingSettingsPanel panel) {
        this.menuItem = panel;
    }

    @Override
    public final void onClick(View view) {
        boolean fillEnabled = !this.menuItem.fillBar.findViewById(R.id.no_fill_check).isSelected();
        this.menuItem.fillBar.findViewById(R.id.no_fill_check).setSelected(fillEnabled);
        AppSettings.setDefFill(!fillEnabled);
    }
}
