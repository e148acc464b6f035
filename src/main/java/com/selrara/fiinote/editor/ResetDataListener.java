/*
 * On click, resets stored data through AppSettings.resetData and only then restarts the app with
 * ViewUtils.restartApp, so the restart comes after the reset.
 */
package com.selrara.fiinote.editor;

import android.content.DialogInterface;

import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.widgets.ViewUtils;

final class ResetDataListener implements DialogInterface.OnClickListener {

    final FiiNote note;

    ResetDataListener(FiiNote note) {
        this.note = note;
    }

    @Override
    public final void onClick(DialogInterface dlg, int which) {
        AppSettings.resetData();
        ViewUtils.restartApp(note, true);
    }

}
