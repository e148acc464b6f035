package com.selrara.fiinote.leftmenu;

import android.view.View;

import com.selrara.fiinote.editor.FiiNote;

final class FileToggleListener implements View.OnClickListener {
    final LinkDialog dialog;
    final FiiNote note;

    FileToggleListener(LinkDialog dialog, FiiNote note) {
        this.dialog = dialog;
        this.note = note;
    }

    @Override
    public final void onClick(View v) {
        this.dialog.fileButton.setSelected(!this.dialog.fileButton.isSelected());
        this.dialog.textField.setText(LinkDialog.applyPrefix(this.dialog.textField.getText().toString(), 3, !this.dialog.fileButton.isSelected()));
        try {
            this.note.inputMethodManager.restartInput(this.dialog.textField);
        } catch (Exception e) {
        }
        // Only a selected file toggle clears the others. applyLink later decides whether the path
        // lies under rootDir.
        if (this.dialog.fileButton.isSelected()) {
            this.dialog.mailtoButton.setSelected(false);
            this.dialog.telButton.setSelected(false);
            this.dialog.httpButton.setSelected(false);
            this.dialog.httpsButton.setSelected(false);
        }
    }
}
