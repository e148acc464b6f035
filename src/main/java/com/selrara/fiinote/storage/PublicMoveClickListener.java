/*
 * Handles the cancel button of a public move: it sets the shared abort flag that the move task
 * polls, then disables the dialog's button -1 so it cannot be pressed again.
 */
package com.selrara.fiinote.storage;

import android.content.DialogInterface;

import com.selrara.fiinote.dlg.ProgressDialog;

final class PublicMoveClickListener implements DialogInterface.OnClickListener {
    final ProgressDialog dialog;

    PublicMoveClickListener(ProgressDialog progressDialog) {
        this.dialog = progressDialog;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        StoragePaths.moveAborted = true;
        this.dialog.getButton(-1).setEnabled(false);
    }
}
