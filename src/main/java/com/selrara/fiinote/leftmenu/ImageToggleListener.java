/*
 * Flips the smooth-paint icon on the drawing panel when it is clicked. The icon's new selected
 * state is then saved as the smooth-paint setting, so the icon and the setting agree.
 */
package com.selrara.fiinote.leftmenu;

import android.view.View;
import android.widget.ImageView;

import com.selrara.fiinote.storage.AppSettings;

final class ImageToggleListener implements View.OnClickListener {
    final DrawingSettingsPanel menuItem;
    final ImageView icon;

    ImageToggleListener(DrawingSettingsPanel panel, ImageView image) {
        this.menuItem = panel;
        this.icon = image;
    }

    @Override
    public final void onClick(View view) {
        this.icon.setSelected(!this.icon.isSelected());
        AppSettings.setSmoothPaint(this.icon.isSelected());
    }
}
