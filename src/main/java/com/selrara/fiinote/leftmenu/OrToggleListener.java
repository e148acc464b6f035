/*
 * Flips the panel's OR filter when its box or label is clicked. setOrChecked then disables or
 * enables the other filters.
 */
package com.selrara.fiinote.leftmenu;

import android.view.View;

final class OrToggleListener implements View.OnClickListener {
    final SearchPanel owner;

    OrToggleListener(SearchPanel panel) {
        this.owner = panel;
    }

    @Override
    public final void onClick(View view) {
        boolean checked = !this.owner.orBox.isSelected();
        this.owner.setOrChecked(checked);
    }
}
