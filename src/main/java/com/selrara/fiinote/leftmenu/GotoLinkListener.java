/*
 * Opens the tag book named by the panel's link text. It stores "##notes/" plus that text as the
 * current book and asks the editor to open it. The panel attaches this listener only in mode 3,
 * and only when that book is not already current.
 */
package com.selrara.fiinote.leftmenu;

import android.app.Activity;
import android.view.View;

import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.AppSettings;

final class GotoLinkListener implements View.OnClickListener {
    final SearchPanel owner;
    final Activity activity;

    GotoLinkListener(SearchPanel panel, Activity activity) {
        this.owner = panel;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        AppSettings.setCurrentBook("##notes/" + owner.linkText);
        ((FiiNote) activity).openBook(AppSettings.currentBook, 0);
    }
}
