package com.selrara.fiinote.colorpicker;

import android.app.Activity;
import android.view.View;

import com.selrara.fiinote.R;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.leftmenu.DrawingSettingsPanel;
import com.selrara.fiinote.leftmenu.SettingsMenu;

/**
 * Opens the paint section of the nested settings menu. The activity must be a FiiNote or the cast
 * throws.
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
        ((FiiNote)this.activity).pageScrollFrame.showLayout(R.layout.nest_menu_paint_layout, false, true, SettingsMenu.editSettingsAction, false);
        // Built after the menu layout is opened; the instance is not kept.
        new DrawingSettingsPanel(this.activity);
    }
}
