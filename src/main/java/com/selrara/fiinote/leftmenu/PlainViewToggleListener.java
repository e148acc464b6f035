/*
 * On a click, flips the selected state of the target view and saves it as the shape-recognition
 * setting. The view given at construction holds the state, not the view that was clicked.
 */
package com.selrara.fiinote.leftmenu;

import android.view.View;

import com.selrara.fiinote.storage.AppSettings;

final class PlainViewToggleListener implements View.OnClickListener {
    final DrawingSettingsPanel menuItem;
    final View view;

    PlainViewToggleListener(DrawingSettingsPanel panel, View target) {
        this.menuItem = panel;
        this.view = target;
    }

    @Override
    public final void onClick(View view) {
        this.view.setSelected(!this.view.isSelected());
        AppSettings.setRecogShape(this.view.isSelected());
    }
}
