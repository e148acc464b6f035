/*
 * Click handler that only hides the editor's overlay; the clicked view is ignored.
 */
package com.selrara.fiinote.editor;

import android.view.View;

final class CloseFindBarListener implements View.OnClickListener {
    final FiiNote note;

    CloseFindBarListener(FiiNote fiiNote) {
        this.note = fiiNote;
    }

    @Override
    public final void onClick(View view) {
        this.note.editor.overlay.hide();
    }
}
