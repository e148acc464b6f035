package com.selrara.fiinote.editor;

import android.content.DialogInterface;

import com.selrara.fiinote.R;
import com.selrara.fiinote.dlg.ProgressDialog;

final class ShareImportDialogClickListener
        implements DialogInterface.OnClickListener {

    final ShareIn owner;
    final String value;

    ShareImportDialogClickListener(ShareIn owner, String value) {
        this.owner = owner;
        this.value = value;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The backup's notes come in beside the ones there (ShareImportTask); the share screen then closes.
        ProgressDialog<Object> pd = new ProgressDialog<Object>(owner, R.string.prompt_processing, -1, null);
        pd.setTask(new ShareImportTask(owner, pd));
        pd.show();
    }
}
