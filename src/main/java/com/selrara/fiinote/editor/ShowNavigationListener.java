/*
 * Hides topMenu3 and shows the category manager for the current book; topMenu is left as it is.
 */
package com.selrara.fiinote.editor;

import android.view.View;

import com.selrara.fiinote.storage.AppSettings;

final class ShowNavigationListener implements View.OnClickListener {
    final FiiNote note;

    ShowNavigationListener(FiiNote fiiNote) {
        this.note = fiiNote;
    }

    @Override
    public final void onClick(View view) {
        this.note.topMenu3.hide();
        this.note.categoryManager.show(AppSettings.currentBook, true, false);
    }
}
