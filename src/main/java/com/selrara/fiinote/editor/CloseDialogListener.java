/*
 * Dialog button listener that only cancels the dialog it belongs to; onClick does not use the
 * stored editor reference.
 */
package com.selrara.fiinote.editor;

import android.content.DialogInterface;

final class CloseDialogListener implements DialogInterface.OnClickListener {
    final FiiNote note;

    CloseDialogListener(FiiNote note) {
        this.note = note;
    }

    @Override
    public final void onClick(DialogInterface dlg, int which) {
        dlg.cancel();
    }
}
