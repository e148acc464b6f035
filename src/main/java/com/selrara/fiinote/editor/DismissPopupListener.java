/*
 * Click handler that hides both top menus, topMenu3 first and then topMenu, and does nothing else.
 */
package com.selrara.fiinote.editor;

import android.view.View;

final class DismissPopupListener implements View.OnClickListener {
    final FiiNote note;

    DismissPopupListener(FiiNote fiiNote) {
        this.note = fiiNote;
    }

    @Override
    public final void onClick(View view) {
        this.note.topMenu3.hide();
        this.note.topMenu.hide();
    }
}
