/*
 * Flips the panel's bookmark filter when its box or its label is clicked. setBookmarkChecked then
 * enables or disables the other controls to match.
 */
package com.selrara.fiinote.leftmenu;

import android.view.View;

final class BookmarkToggleListener implements View.OnClickListener {
    final SearchPanel owner;

    BookmarkToggleListener(SearchPanel panel) {
        this.owner = panel;
    }

    @Override
    public final void onClick(View view) {
        boolean checked = !this.owner.bookmarkBox.isSelected();
        this.owner.setBookmarkChecked(checked);
    }
}
