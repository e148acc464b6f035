/*
 * Button handler that dismisses its dialog first and then passes the stored value, with the share
 * activity, to BackupManager.restoreFile.
 */
package com.selrara.fiinote.editor;

import android.content.DialogInterface;

import com.selrara.fiinote.backup.BackupManager;

final class ShareOpenClickListener
        implements DialogInterface.OnClickListener {

    final ShareIn owner;
    final String value;

    ShareOpenClickListener(ShareIn owner, String value) {
        this.owner = owner;
        this.value = value;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        BackupManager.restoreFile(this.owner, this.value);
    }
}
