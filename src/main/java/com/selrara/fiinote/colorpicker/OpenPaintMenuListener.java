package com.selrara.fiinote.colorpicker;

import android.app.Activity;
import android.view.View;

import com.selrara.fiinote.leftmenu.QuickLaunchPanel;
import com.selrara.fiinote.leftmenu.SettingsMenu;

/**
 * Opens the paint section of the nested settings menu, in the editor or in another screen that
 * shows the colour panel.
 */
final class OpenPaintMenuListener implements View.OnClickListener {
    final ColorPickerPanel owner;
    final Activity activity;

    OpenPaintMenuListener(ColorPickerPanel owner, Activity activity) {
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        QuickLaunchPanel.openPaintMenu(this.activity, SettingsMenu.editSettingsAction);
    }
}
