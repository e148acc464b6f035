package com.selrara.fiinote.editor;

import android.view.View;

import com.selrara.fiinote.widgets.ViewUtils;

final class ExportConfirmListener implements View.OnClickListener {
    final FiiNote note;

    ExportConfirmListener(FiiNote fiiNote) {
        this.note = fiiNote;
    }

    @Override
    public final void onClick(View view) {
        this.note.topMenu3.hide();
        this.note.topMenu.hide();
        // Export runs only through ViewUtils.runChecked, after the toolbar and menu are hidden.
        ViewUtils.runChecked(this.note, new ExportTask(this), true);
    }
}
