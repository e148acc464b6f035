/*
 * OK button of the data-source-changed alert: it only cancels the dialog, and the stored parent is
 * never used.
 */
package com.selrara.fiinote.editor;

import android.content.DialogInterface;

final class DismissDialogListener implements DialogInterface.OnClickListener {
    final DataSourceChangedDialog dialog;

    DismissDialogListener(DataSourceChangedDialog parent) {
        this.dialog = parent;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
    }
}
