/*
 * Dialog button handler that shows the DPI help text through the note's dialog helper and then
 * cancels the clicked dialog.
 */
package com.selrara.fiinote.editor;

import android.content.DialogInterface;

import com.selrara.fiinote.R;

final class ShowDpiHelpListener implements DialogInterface.OnClickListener {
    final FiiNote note;

    ShowDpiHelpListener(FiiNote fiiNote) {
        this.note = fiiNote;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.note.dialogHelper.showText(R.string.help_dpi, true);
        dialogInterface.cancel();
    }
}
