/*
 * Forwards the dialog's show event to the panel's onDialogShown, so that work runs only once the
 * dialog is displayed.
 */
package com.selrara.fiinote.colorpicker;

import android.content.DialogInterface;

final class DialogShowListener implements DialogInterface.OnShowListener {
    final ColorPickerPanel owner;

    DialogShowListener(ColorPickerPanel owner) {
        this.owner = owner;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        this.owner.onDialogShown();
    }
}
