/*
 * Starts a backup from the settings panel. When StoragePaths reports storage mode 1, it first asks
 * through a dialog whether to make a zip or to run the cloud step, and BackupChoiceListener acts
 * on the answer. In any other mode it goes straight to the zip export.
 */
package com.selrara.fiinote.leftmenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import com.selrara.fiinote.R;
import com.selrara.fiinote.editor.AttachmentPicker;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.StoragePaths;
import com.selrara.fiinote.widgets.ViewUtils;

final class BackupClickListener implements View.OnClickListener {

    final SettingsPanel owner;
    final Activity activity;

    BackupClickListener(SettingsPanel owner, Activity activity) {
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // The item order below fixes the indexes that BackupChoiceListener tests: 0 is the zip
        // backup and 1 is the cloud run.
        if (StoragePaths.resolveStorageMode(true) == 1) {
            // A checked index of -1 preselects no item, so the listener fires only on a real tap.
            // Cancelable plus cancel-on-outside-touch lets the user back out with nothing started.
            AlertDialog cloudDialog = ViewUtils.newDialogBuilder((Context) activity).setTitle(R.string.backup).setSingleChoiceItems(new String[]{activity.getString(R.string.backup) + "(zip)", activity.getString(R.string.run_cloud)}, -1, new BackupChoiceListener(this)).setCancelable(true).create();
            cloudDialog.setCanceledOnTouchOutside(true);
            cloudDialog.show();
        } else {
            // This is the same pickFiles call as choice 0 in BackupChoiceListener, so both paths
            // export the same data to the same start folder.
            AttachmentPicker.pickFiles(activity, 22, null, false, NoteStorage.dataPaths(), AppSettings.load(activity).exportDir);
        }
    }
}
