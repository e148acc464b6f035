/*
 * Toggles the "mailto:" scheme in the link dialog. A click flips the mailto button, adds or strips
 * that prefix on the address field, and restarts input on the field. When the button ends up
 * selected, the other four scheme buttons are cleared.
 */
package com.selrara.fiinote.leftmenu;

import android.view.View;

import com.selrara.fiinote.editor.FiiNote;

final class MailtoToggleListener implements View.OnClickListener {
    final LinkDialog dialog;
    final FiiNote note;

    MailtoToggleListener(LinkDialog dialog, FiiNote note) {
        this.dialog = dialog;
        this.note = note;
    }

    @Override
    public final void onClick(View v) {
        this.dialog.mailtoButton.setSelected(!this.dialog.mailtoButton.isSelected());
        this.dialog.textField.setText(LinkDialog.applyPrefix(this.dialog.textField.getText().toString(), 1, !this.dialog.mailtoButton.isSelected()));
        try {
            this.note.inputMethodManager.restartInput(this.dialog.textField);
        } catch (Exception e) {
        }
        if (this.dialog.mailtoButton.isSelected()) {
            this.dialog.httpButton.setSelected(false);
            this.dialog.httpsButton.setSelected(false);
            this.dialog.telButton.setSelected(false);
            this.dialog.fileButton.setSelected(false);
        }
    }
}
