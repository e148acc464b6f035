package com.selrara.fiinote.editor;

import android.view.View;

/**
 * A tap on the timed message only hides it.
 */
final class ClickToHideMenu implements View.OnClickListener {
    final FiiNoteBase base;

    ClickToHideMenu(FiiNoteBase base) {
        this.base = base;
    }

    @Override
    public final void onClick(View v) {
        base.topMenu.hide();
    }
}
