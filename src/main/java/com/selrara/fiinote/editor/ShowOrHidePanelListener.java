/*
 * Click handler that shows the color controller at the anchor when its ObjectSpan activates there,
 * and otherwise hides topMenu3 with argument 0. The show call happens directly, not through a
 * posted task.
 */
package com.selrara.fiinote.editor;

import android.view.View;

import com.selrara.fiinote.text.ObjectSpan;

final class ShowOrHidePanelListener implements View.OnClickListener {
    final FiiNote note;

    final ObjectSpan touchHelper;

    final View anchor;

    ShowOrHidePanelListener(FiiNote fiiNote, ObjectSpan span, View view) {
        this.note = fiiNote;
        this.touchHelper = span;
        this.anchor = view;
    }

    @Override
    public final void onClick(View view) {
        if (this.touchHelper.activate(this.anchor)) {
            this.note.colorController.show(this.anchor, 0f, false);
        } else {
            this.note.topMenu3.hide(0);
        }
    }
}
