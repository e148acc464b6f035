/*
 * Click handler for the popup's up arrow: it moves the selected block up, then hides the popup and
 * shows it again, title hidden, at the block's new vertical offset.
 */
package com.selrara.fiinote.editor.core;

import android.view.View;

import com.selrara.fiinote.editor.FiiNote;

/**
 * Popup "up" arrow click listener.
 */
final class UpClickListener implements View.OnClickListener {
    final FiiNote note;
    final ListModePopup popup;

    UpClickListener(ListModePopup listModePopup, FiiNote note) {
        this.popup = listModePopup;
        this.note = note;
    }

    @Override
    public final void onClick(View v) {
        note.editor.blockHandler.moveUp();
        popup.hide();
        popup.show(false);
    }
}
