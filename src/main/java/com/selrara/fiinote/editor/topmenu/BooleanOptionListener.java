package com.selrara.fiinote.editor.topmenu;

import com.selrara.fiinote.commonviews.DropdownListener;

// Dropdown listener that turns an item view option on (first entry) or off
final class BooleanOptionListener implements DropdownListener {
    final MenuClickListener topMenu;

    BooleanOptionListener(MenuClickListener menu) {
        topMenu = menu;
    }

    @Override
    public final void onDismiss() {
    }

    @Override
    public final boolean onItemClick(int position) {
        // Only position 0 turns the option on. Every other position turns it off, including
        // positions beyond the list.
        if (position == 0) {
            topMenu.menuView.activity.editor.selection.setOption(true);
        } else {
            topMenu.menuView.activity.editor.selection.setOption(false);
        }
        // Returns true for every position.
        return true;
    }
}
