/*
 * Dialog button listener that only cancels the dialog it is clicked in; onClick does not use the
 * stored editor reference.
 */
package com.selrara.fiinote.editor;

import android.content.DialogInterface;

final class CancelDialogListener implements DialogInterface.OnClickListener {

    final FiiNote note;

    CancelDialogListener(FiiNote note) {
        this.note = note;
    }

    @Override
    public final void onClick(DialogInterface dlg, int which) {
        dlg.cancel();
    }

}
