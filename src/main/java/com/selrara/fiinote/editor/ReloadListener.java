/*
 * Click handler that hides topMenu3 and topMenu and then asks the note to reload.
 */
package com.selrara.fiinote.editor;

import android.view.View;

final class ReloadListener implements View.OnClickListener {
    final FiiNote note;

    ReloadListener(FiiNote fiiNote) {
        this.note = fiiNote;
    }

    @Override
    public final void onClick(View view) {
        this.note.topMenu3.hide();
        this.note.topMenu.hide();
        this.note.reload();
    }
}
