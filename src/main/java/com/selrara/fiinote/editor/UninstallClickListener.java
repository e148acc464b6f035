/*
 * Dialog button handler that asks the system to uninstall a fixed package, using UNINSTALL_PACKAGE
 * on Android 4.0 and later and DELETE on earlier versions.
 */
package com.selrara.fiinote.editor;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

final class UninstallClickListener implements DialogInterface.OnClickListener {
    final FiiNote note;

    UninstallClickListener(FiiNote fiiNote) {
        this.note = fiiNote;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        Uri parse = Uri.parse("package:com.suishouxie.freenote");
        Intent intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? new Intent("android.intent.action.UNINSTALL_PACKAGE", parse) : new Intent("android.intent.action.DELETE", parse);
        // If no activity handles the intent, the exception is swallowed, and the dialog is
        // cancelled either way.
        try {
            this.note.startActivity(intent);
        } catch (Exception e) {
        }
        dialogInterface.cancel();
    }
}
