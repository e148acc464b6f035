/*
 * Toggles the no-fill check view and keeps the panel's fill flag as its inverse. The flag is saved
 * as the default fill setting before the preview redraws.
 */
package com.selrara.fiinote.colorpicker;

import android.view.View;

import com.selrara.fiinote.R;
import com.selrara.fiinote.storage.AppSettings;

final class NoFillToggleListener implements View.OnClickListener {
    final ColorPickerPanel owner;

    NoFillToggleListener(ColorPickerPanel owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        // The check view's selected state is the toggle's only storage; fill is always derived
        // from it.
        boolean newState = !this.owner.rootView.findViewById(R.id.no_fill_check).isSelected();
        this.owner.rootView.findViewById(R.id.no_fill_check).setSelected(newState);
        this.owner.fill = !newState;
        AppSettings.setDefFill(this.owner.fill);
        this.owner.preview.invalidate();
    }
}
