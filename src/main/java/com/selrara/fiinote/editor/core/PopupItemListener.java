/*
 * Handles picks from the more menu and decides, when the menu is dismissed, whether the list-mode
 * popup comes back. Edit re-shows the popup and opens the title dialog. Change colour calls
 * `setColor` on the page scroll frame. Top and bottom reorder the block and re-show the popup.
 */
package com.selrara.fiinote.editor.core;

import com.selrara.fiinote.commonviews.DropdownListener;
import com.selrara.fiinote.dlg.TextInputDialog;
import com.selrara.fiinote.storage.ThemeColors;

/**
 * Dropdown menu click listener for popup actions.
 * 0=edit title, 1=change color, 2=bring to top, 3=bring to bottom, 4=delete
 */
final class PopupItemListener implements DropdownListener {
    final ListModePopup popup;
    private boolean handled;

    PopupItemListener(ListModePopup listModePopup) {
        this.popup = listModePopup;
        handled = false;
    }

    @Override
    public final void onDismiss() {
        // `handled` stays false for delete and for an unknown index, so dismissing the menu then
        // calls `show(false)`, which returns at once if no block is selected.
        if (!handled) {
            popup.show(false);
        }
    }

    @Override
    public final boolean onItemClick(int menuIndex) {
        if (menuIndex == 0) {
            popup.show(false);
            new TextInputDialog(popup.note, false, ListModeController.labelFor(popup.note.editor.blockHandler.selectedIndex, false), popup.note.editor.blockHandler.selectedIndex, true).show();
            handled = true;
        } else if (menuIndex == 1) {
            popup.note.pageScrollFrame.setColor(1, ThemeColors.accentColor, 255);
            handled = true;
        } else if (menuIndex == 2) {
            popup.note.editor.blockHandler.bringToTop();
            popup.show(false);
            handled = true;
        } else if (menuIndex == 3) {
            popup.note.editor.blockHandler.bringToBottom();
            popup.show(false);
            handled = true;
        } else if (menuIndex == 4) {
            popup.note.editor.blockHandler.delete();
        }
        // Returns true for every index, including any outside 0 to 4.
        return true;
    }
}
