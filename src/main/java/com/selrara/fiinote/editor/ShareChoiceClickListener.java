/*
 * Handles a two-way choice for shared content. Item 0 opens an ImportDialog for the stored value;
 * any other index reruns the owner's intent handling with its saved action, intent and streams.
 * The dialog is dismissed in both cases.
 */
package com.selrara.fiinote.editor;

import android.content.DialogInterface;

import com.selrara.fiinote.dlg.ImportDialog;

final class ShareChoiceClickListener
        implements DialogInterface.OnClickListener {

    final ShareIn owner;
    final String value;

    ShareChoiceClickListener(ShareIn owner, String value) {
        this.owner = owner;
        this.value = value;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (which == 0)
            new ImportDialog(this.owner, this.value).open();
        else {
            this.owner.handleIntent(this.owner.action, this.owner.intent, this.owner.streams);
        }
        dialog.dismiss();
    }
}
