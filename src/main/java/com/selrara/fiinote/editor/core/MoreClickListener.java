/*
 * Opens a five-item dropdown (edit, change colour, top, bottom, delete) for the selected block and
 * hides the list-mode popup. The chosen index goes to `PopupItemListener`, so the order added here
 * must match its indices 0 to 4.
 */
package com.selrara.fiinote.editor.core;

import android.view.Gravity;
import android.view.View;

import com.selrara.fiinote.R;
import com.selrara.fiinote.commonviews.DropdownMenu;
import com.selrara.fiinote.commonviews.PopupMenuAdapter;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.wxapi.EditorHost;

import java.util.ArrayList;

/**
 * Popup "more" (ellipsis) click listener.
 */
final class MoreClickListener implements View.OnClickListener {
    final ListModePopup popup;

    MoreClickListener(ListModePopup listModePopup) {
        this.popup = listModePopup;
    }

    @Override
    public final void onClick(View v) {
        ArrayList<CharSequence> menuItems = new ArrayList<>();

        menuItems.add(popup.note.getString(R.string.edit));
        menuItems.add(popup.note.getString(R.string.change_color));
        menuItems.add(popup.note.getString(R.string.prompt_bring_selected_to_top));
        menuItems.add(popup.note.getString(R.string.prompt_bring_selected_to_bottom));
        menuItems.add(popup.note.getString(R.string.delete));

        CharSequence[] items = menuItems.toArray(new CharSequence[0]);
        // Each click builds a new menu and a new `PopupItemListener`, so that listener's handled
        // flag starts false for every menu.
        DropdownMenu dropdownMenu = new DropdownMenu(popup.note, null, -1, (int) (200 * AppSettings.density));
        dropdownMenu.listener = new PopupItemListener(popup);

        final PopupMenuAdapter adapter = new PopupMenuAdapter(popup.note, items, -1, 0, dropdownMenu, false);
        dropdownMenu.listView.setAdapter(adapter);

        // Placed at the anchor stored by the last `ListModePopup.show`: x is the editor width and
        // y is the block offset plus the host's window y.
        dropdownMenu.popupWindow.showAtLocation(popup.anchorView, Gravity.NO_GRAVITY, popup.anchorX, popup.anchorY + AppSettings.getLocationInWindow((EditorHost) popup.note)[1]);
        popup.hide();
    }
}
