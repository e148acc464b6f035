/*
 * Routes a click on the colour mode button: with pen kinds 82 to 85 active it opens the custom-pen
 * view, otherwise the slot chooser dialog.
 */
package com.selrara.fiinote.colorpicker;

import android.view.View;

final class ColorModeClickListener implements View.OnClickListener {
    final ColorPickerPanel owner;

    ColorModeClickListener(ColorPickerPanel owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        if(this.owner.penKind >= 82 && this.owner.penKind <= 85) {
            ColorPickerPanel.openCustomPen(this.owner);
            return;
        }
        ColorPickerPanel.openSlotChooser(this.owner);
    }
}
