/*
 * Runs on confirmation. It shows a progress dialog with the processing prompt that runs
 * DeleteCallback, which deletes in the background and then updates the editor.
 */
package com.selrara.fiinote.editor;

import android.content.DialogInterface;

import com.selrara.fiinote.R;
import com.selrara.fiinote.dlg.ProgressDialog;

final class DeleteConfirmListener implements DialogInterface.OnClickListener {

    final FiiNote note;

    DeleteConfirmListener(FiiNote note) {
        this.note = note;
    }

    @Override
    public final void onClick(DialogInterface dlg, int which) {
        new ProgressDialog<Object>(note, R.string.prompt_processing, -1, new DeleteCallback(this)).show();
    }
}
