/*
 * Hides the top menu and then clears the editor's selection; SelectionActionCallback attaches it
 * as the tap action of its timed select-all message.
 */
package com.selrara.fiinote.editor.topmenu;

import android.view.View;

final class ClearSelectionClickListener implements View.OnClickListener {
    final SelectionActionCallback parent;

    ClearSelectionClickListener(SelectionActionCallback callback) {
        parent = callback;
    }

    public final void onClick(View view) {
        parent.scrollView.activity.topMenu.hide();
        parent.scrollView.activity.editor.selection.clear();
    }
}
