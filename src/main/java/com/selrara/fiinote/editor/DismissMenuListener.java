package com.selrara.fiinote.editor;

import android.view.View;

import com.selrara.fiinote.editor.topmenu.TopMenuController;

final class DismissMenuListener implements View.OnClickListener {
    final FiiNote note;

    DismissMenuListener(FiiNote fiiNote) {
        this.note = fiiNote;
    }

    @Override
    public final void onClick(View view) {
        // The pending action is cancelled before the top menu hides; the page's revisions are listed.
        this.note.cancelAction();
        this.note.topMenu.hide();
        TopMenuController.showRevisions(this.note.topMenuController, view);
    }
}
