package com.selrara.fiinote.leftmenu;

import android.view.View;

import com.selrara.fiinote.editor.FiiNote;

final class HttpToggleListener implements View.OnClickListener {
    final LinkDialog dialog;
    final FiiNote note;

    HttpToggleListener(LinkDialog dialog, FiiNote note) {
        this.dialog = dialog;
        this.note = note;
    }

    @Override
    public final void onClick(View v) {
        this.dialog.httpButton.setSelected(!this.dialog.httpButton.isSelected());
        this.dialog.textField.setText(LinkDialog.applyPrefix(this.dialog.textField.getText().toString(), 0, !this.dialog.httpButton.isSelected()));
        try {
            // Input is restarted so the keyboard sees the replaced text. Any failure there is
            // ignored.
            this.note.inputMethodManager.restartInput(this.dialog.textField);
        } catch (Exception e) {
        }
        // The toggles act as a radio group: turning one on clears the rest, and turning it off
        // leaves none selected.
        if (this.dialog.httpButton.isSelected()) {
            this.dialog.mailtoButton.setSelected(false);
            this.dialog.telButton.setSelected(false);
            this.dialog.fileButton.setSelected(false);
            this.dialog.httpsButton.setSelected(false);
        }
    }
}
