package com.selrara.fiinote.editor;

import android.view.View;

/**
 * The play button of the tip shown on pages with cut marks: hides the tip and switches to the
 * scroll/zoom mode that plays them.
 */
final class FptTipsListener implements View.OnClickListener {
    final FiiNote note;

    FptTipsListener(FiiNote fiiNote) {
        this.note = fiiNote;
    }

    @Override
    public final void onClick(View view) {
        this.note.topMenu3.hide();
        this.note.handleKey(6, true);
    }
}
