/*
 * Handles the tap in the backup chooser that BackupClickListener builds. Choice 0 runs the zip
 * export through AttachmentPicker.pickFiles over NoteStorage.dataPaths(), starting in the saved
 * export folder. Choice 1 passes the notes and third-party folders, each converted by
 * AppSettings.toCloudPath, to AttachmentPicker.runCloud.
 */
package com.selrara.fiinote.leftmenu;

import android.content.DialogInterface;

import com.selrara.fiinote.editor.AttachmentPicker;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.StoragePaths;

final class BackupChoiceListener implements DialogInterface.OnClickListener {

    final BackupClickListener parent;

    BackupChoiceListener(BackupClickListener parent) {
        this.parent = parent;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (which == 0) {
            AttachmentPicker.pickFiles(parent.activity, 22, null, false, NoteStorage.dataPaths(), AppSettings.load(parent.activity).exportDir);
        } else if (which == 1) {
            AttachmentPicker.runCloud(parent.activity, new String[]{AppSettings.toCloudPath(StoragePaths.getNotesPath()), AppSettings.toCloudPath(StoragePaths.getThirdPartyPath())});
        }
        // The dialog is dismissed whatever the index, so an index other than 0 or 1 just closes
        // it.
        dialog.dismiss();
    }
}
