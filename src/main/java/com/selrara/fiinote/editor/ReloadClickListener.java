/*
 * Dialog button listener that calls reload() on the editor for whatever button it is attached to.
 */
package com.selrara.fiinote.editor;

import android.content.DialogInterface;

final class ReloadClickListener implements DialogInterface.OnClickListener {

    final FiiNote note;

    ReloadClickListener(FiiNote note) {
        this.note = note;
    }

    @Override
    public final void onClick(DialogInterface dlg, int which) {
        note.reload();
    }

}
