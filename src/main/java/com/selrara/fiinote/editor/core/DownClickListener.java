/*
 * Click handler for the popup's down arrow: it moves the selected block down, then hides the popup
 * and shows it again without its title, so it sits at the block's new position.
 */
package com.selrara.fiinote.editor.core;

import android.view.View;

import com.selrara.fiinote.editor.FiiNote;

/**
 * Popup "down" arrow click listener.
 */
final class DownClickListener implements View.OnClickListener {
    final FiiNote note;
    final ListModePopup popup;

    DownClickListener(ListModePopup listModePopup, FiiNote note) {
        this.popup = listModePopup;
        this.note = note;
    }

    @Override
    public final void onClick(View v) {
        note.editor.blockHandler.moveDown();
        popup.hide();
        popup.show(false);
    }
}
