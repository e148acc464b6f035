package com.selrara.fiinote.editor;

import android.content.DialogInterface;

import com.selrara.fiinote.dlg.ImportDialog;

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
        // Every button opens an import dialog for the value. This dialog is not dismissed here.
        new ImportDialog(this.owner, this.value).open();
    }
}
