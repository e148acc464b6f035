/*
 * Click handler for the popup's title text. When a block is selected, it opens a text input dialog
 * seeded with that block's label and index; the popup is hidden in either case.
 */
package com.selrara.fiinote.editor.core;

import android.view.View;

import com.selrara.fiinote.dlg.TextInputDialog;
import com.selrara.fiinote.editor.FiiNote;

/**
 * Title text click listener for editing a block's title.
 */
final class TitleClickListener implements View.OnClickListener {
    final FiiNote note;
    final ListModePopup popup;

    TitleClickListener(ListModePopup listModePopup, FiiNote note) {
        this.popup = listModePopup;
        this.note = note;
    }

    @Override
    public final void onClick(View v) {
        // An index of -1 means no block is selected, so no dialog opens.
        if (note.editor.blockHandler.selectedIndex != -1) {
            new TextInputDialog(note, false, ListModeController.labelFor(note.editor.blockHandler.selectedIndex, false), note.editor.blockHandler.selectedIndex, true).show();
        }
        popup.hide();
    }
}
