/*
 * Shows the restore chooser. It always offers the first two entries of R.array.restore_options,
 * and adds a third cloud item only in storage mode 1. RestoreChoiceListener handles the pick by
 * index.
 */
package com.selrara.fiinote.leftmenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import com.selrara.fiinote.R;
import com.selrara.fiinote.storage.StoragePaths;
import com.selrara.fiinote.widgets.ViewUtils;

final class RestoreClickListener implements View.OnClickListener {

    final SettingsPanel owner;
    final Activity activity;

    RestoreClickListener(SettingsPanel owner, Activity activity) {
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        String[] options;
        // Both branches read choices[0] and choices[1], so restore_options must hold at least two
        // entries.
        if (StoragePaths.resolveStorageMode(true) == 1) {
            String[] choices = activity.getResources().getStringArray(R.array.restore_options);
            // The cloud item is placed third so that its index is 2, which is the case
            // RestoreChoiceListener sends to runCloud.
            options = new String[]{choices[0], choices[1], activity.getString(R.string.restore_from_cloud)};
        } else {
            String[] choices = activity.getResources().getStringArray(R.array.restore_options);
            options = new String[]{choices[0], choices[1]};
        }
        // As with backup, -1 preselects nothing, and a cancel or an outside touch closes the
        // dialog without a choice.
        AlertDialog cloudDialog = ViewUtils.newDialogBuilder((Context) activity).setTitle(R.string.restore).setSingleChoiceItems(options, -1, new RestoreChoiceListener(this)).setCancelable(true).create();
        cloudDialog.setCanceledOnTouchOutside(true);
        cloudDialog.show();
    }
}
