/*
 * Click handler that asks its ObjectSpan to activate on the anchor view. On success it posts a
 * ScrollTask to the clicked view; otherwise it hides topMenu3 with argument 0.
 */
package com.selrara.fiinote.editor;

import android.view.View;

import com.selrara.fiinote.text.ObjectSpan;

final class ScrollOnTouchListener implements View.OnClickListener {
    final FiiNote note;

    final ObjectSpan touchHelper;

    final View anchor;

    ScrollOnTouchListener(FiiNote fiiNote, ObjectSpan span, View view) {
        this.note = fiiNote;
        this.touchHelper = span;
        this.anchor = view;
    }

    @Override
    public final void onClick(View view) {
        if (this.touchHelper.activate(this.anchor)) {
            view.post(new ScrollTask(this));
        } else {
            this.note.topMenu3.hide(0);
        }
    }
}
