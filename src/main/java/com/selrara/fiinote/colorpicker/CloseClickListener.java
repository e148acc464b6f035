/*
 * Closes the slot dialog and returns to the panel's custom-pen view through openCustomPen.
 */
package com.selrara.fiinote.colorpicker;

import android.view.View;

final class CloseClickListener implements View.OnClickListener {
    final ColorPickerPanel owner;

    CloseClickListener(ColorPickerPanel owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        this.owner.slotDialog.cancel();
        ColorPickerPanel.openCustomPen(this.owner);
    }
}
