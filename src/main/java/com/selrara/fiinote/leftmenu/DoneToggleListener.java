/*
 * Flips the panel's done filter when its box or label is clicked. setDoneChecked then updates
 * which controls stay enabled.
 */
package com.selrara.fiinote.leftmenu;

import android.view.View;

final class DoneToggleListener implements View.OnClickListener {
    final SearchPanel owner;

    DoneToggleListener(SearchPanel panel) {
        this.owner = panel;
    }

    @Override
    public final void onClick(View view) {
        boolean checked = !this.owner.doneBox.isSelected();
        this.owner.setDoneChecked(checked);
    }
}
