/*
 * Acts on the restore chooser that RestoreClickListener builds. Choice 0 restores the last backup,
 * choice 1 lets the user pick a zip, and choice 2 starts the cloud run with no paths.
 */
package com.selrara.fiinote.leftmenu;

import android.content.DialogInterface;

import com.selrara.fiinote.editor.AttachmentPicker;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.backup.BackupManager;

final class RestoreChoiceListener implements DialogInterface.OnClickListener {

    final RestoreClickListener parent;

    RestoreChoiceListener(RestoreClickListener parent) {
        this.parent = parent;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (which == 0) {
            BackupManager.restoreLast(parent.activity);
        } else if (which == 1) {
            // The "*.zip" filter and true narrow the picker to zip files. The null path list
            // differs from the backup call, which passes data paths.
            AttachmentPicker.pickFiles(parent.activity, 19, "*.zip", true, null, AppSettings.load(parent.activity).exportDir);
        } else if (which == 2) {
            // Index 2 exists only when RestoreClickListener added the cloud item, that is, when
            // storage mode is 1.
            AttachmentPicker.runCloud(parent.activity, (String[]) null);
        }
        // Dismissed after any index, including ones with no action.
        dialog.dismiss();
    }
}
