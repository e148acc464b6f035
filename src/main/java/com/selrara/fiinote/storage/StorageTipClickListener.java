/*
 * Closes the tip dialog shown after a move when OK is pressed, then passes the activity to
 * ViewUtils.promptMove with false.
 */
package com.selrara.fiinote.storage;

import android.app.Activity;
import android.content.DialogInterface;

import com.selrara.fiinote.widgets.ViewUtils;

final class StorageTipClickListener implements DialogInterface.OnClickListener {
    final Activity activity;

    StorageTipClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        ViewUtils.promptMove(activity, false);
    }
}
