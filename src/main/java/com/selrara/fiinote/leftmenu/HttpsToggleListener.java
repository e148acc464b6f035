package com.selrara.fiinote.leftmenu;

import android.view.View;

import com.selrara.fiinote.editor.FiiNote;

final class HttpsToggleListener implements View.OnClickListener {
    final LinkDialog dialog;
    final FiiNote note;

    HttpsToggleListener(LinkDialog dialog, FiiNote note) {
        this.dialog = dialog;
        this.note = note;
    }

    @Override
    public final void onClick(View v) {
        this.dialog.httpsButton.setSelected(!this.dialog.httpsButton.isSelected());
        this.dialog.textField.setText(LinkDialog.applyPrefix(this.dialog.textField.getText().toString(), 4, !this.dialog.httpsButton.isSelected()));
        try {
            this.note.inputMethodManager.restartInput(this.dialog.textField);
        } catch (Exception e) {
        }
        // Turning https on clears the other four toggles. Turning it off leaves no scheme
        // selected.
        if (this.dialog.httpsButton.isSelected()) {
            this.dialog.mailtoButton.setSelected(false);
            this.dialog.telButton.setSelected(false);
            this.dialog.fileButton.setSelected(false);
            this.dialog.httpButton.setSelected(false);
        }
    }
}
