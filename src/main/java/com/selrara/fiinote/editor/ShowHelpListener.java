/*
 * Help button of the data-source-changed alert. It opens a titled help message, reaching the note
 * through its DataSourceChangedDialog, and does not cancel the clicked dialog.
 */
package com.selrara.fiinote.editor;

import android.content.DialogInterface;

import com.selrara.fiinote.R;
import com.selrara.fiinote.dlg.DialogHelper;

final class ShowHelpListener implements DialogInterface.OnClickListener {
    final DataSourceChangedDialog dialog;

    ShowHelpListener(DataSourceChangedDialog parent) {
        this.dialog = parent;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        DialogHelper.showTitledMessage(this.dialog.note, R.string.help, this.dialog.note.getString(R.string.help_datasource_changed));
    }
}
