/*
 * Dialog button listener that holds its panel but does nothing on click, leaving any closing to
 * the dialog itself.
 */
package com.selrara.fiinote.colorpicker;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
    final ColorPickerPanel owner;

    DismissClickListener(ColorPickerPanel owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
