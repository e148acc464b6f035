/*
 * Negative button of the data-source-changed alert: hides topMenu3 with argument 9. It then sets
 * the storage path to the external storage directory when the storage mode is 1, and otherwise
 * clears it to null.
 */
package com.selrara.fiinote.editor;

import android.content.DialogInterface;
import android.os.Environment;

import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.StoragePaths;

final class UseExternalStorageListener implements DialogInterface.OnClickListener {
    final DataSourceChangedDialog dialog;

    UseExternalStorageListener(DataSourceChangedDialog parent) {
        this.dialog = parent;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.dialog.note.topMenu3.hide(9);
        if (StoragePaths.getStorageMode() == 1) {
            AppSettings.setStoragePath(Environment.getExternalStorageDirectory().getAbsolutePath());
        } else {
            AppSettings.setStoragePath(null);
        }
    }
}
