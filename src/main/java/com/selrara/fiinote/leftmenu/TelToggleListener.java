/*
 * Toggles the "tel:" scheme in the link dialog. A click flips the tel button, adds or strips that
 * prefix on the address field, and restarts input on the field. When the button ends up selected,
 * the other four scheme buttons are cleared.
 */
package com.selrara.fiinote.leftmenu;

import android.view.View;

import com.selrara.fiinote.editor.FiiNote;

final class TelToggleListener implements View.OnClickListener {
    final LinkDialog dialog;
    final FiiNote note;

    TelToggleListener(LinkDialog dialog, FiiNote note) {
        this.dialog = dialog;
        this.note = note;
    }

    @Override
    public final void onClick(View v) {
        this.dialog.telButton.setSelected(!this.dialog.telButton.isSelected());
        // Index 2 is "tel:": turning it on makes "12345" into "tel:12345", and turning it off
        // strips a leading "tel:" in any case.
        this.dialog.textField.setText(LinkDialog.applyPrefix(this.dialog.textField.getText().toString(), 2, !this.dialog.telButton.isSelected()));
        try {
            this.note.inputMethodManager.restartInput(this.dialog.textField);
        } catch (Exception e) {
        }
        if (this.dialog.telButton.isSelected()) {
            this.dialog.mailtoButton.setSelected(false);
            this.dialog.httpButton.setSelected(false);
            this.dialog.httpsButton.setSelected(false);
            this.dialog.fileButton.setSelected(false);
        }
    }
}
