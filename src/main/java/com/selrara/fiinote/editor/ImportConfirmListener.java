package com.selrara.fiinote.editor;

import android.view.View;

import com.selrara.fiinote.widgets.ViewUtils;

final class ImportConfirmListener implements View.OnClickListener {
    final FiiNote note;

    ImportConfirmListener(FiiNote fiiNote) {
        this.note = fiiNote;
    }

    @Override
    public final void onClick(View view) {
        this.note.topMenu3.hide();
        this.note.topMenu.hide();
        // Import runs only through ViewUtils.runChecked, after the toolbar and menu are hidden.
        ViewUtils.runChecked(this.note, new ImportTask(this), true);
    }
}
