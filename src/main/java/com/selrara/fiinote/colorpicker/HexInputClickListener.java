/*
 * Opens an input dialog titled with the RGB string, where the user can type the panel's colour as
 * hex. HexInputDialogListener gets the current hex text and applies the result.
 */
package com.selrara.fiinote.colorpicker;

import android.app.Activity;
import android.view.View;

import com.selrara.fiinote.R;
import com.selrara.fiinote.dlg.InputDialog;

final class HexInputClickListener implements View.OnClickListener {
    final ColorPickerPanel owner;
    final Activity activity;

    HexInputClickListener(ColorPickerPanel owner, Activity activity) {
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        String hexText = Integer.toHexString(this.owner.color).toUpperCase();
        // toHexString drops leading zeros, so the dialog opens only when the alpha byte is at
        // least 0x10; for example, 0x00FF0000 gives six digits and no dialog.
        if(hexText.length() == 8) {
            new InputDialog(this.activity, this.activity.getString(R.string.rgb), 0, 1, null, this.activity.getString(android.R.string.ok), new HexInputDialogListener(this, hexText)).show();
        }
    }
}
