/*
 * Hides topMenu3 and then asks DialogHost to show dialog 3 for this note.
 */
package com.selrara.fiinote.editor;

import android.view.View;

import com.selrara.fiinote.dlg.DialogHost;

final class ShowSettingsDialogListener implements View.OnClickListener {
    final FiiNote note;

    ShowSettingsDialogListener(FiiNote fiiNote) {
        this.note = fiiNote;
    }

    @Override
    public final void onClick(View view) {
        this.note.topMenu3.hide();
        DialogHost.show(this.note, 3);
    }
}
