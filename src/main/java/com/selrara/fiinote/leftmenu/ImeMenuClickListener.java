/*
 * Opens the IME settings page from the left menu. It asks the host's pageScrollFrame to show
 * nest_menu_ime with SettingsPanel.touchListener, then builds an ImeToggleViews for the activity.
 */
package com.selrara.fiinote.leftmenu;

import android.view.View;

import com.selrara.fiinote.R;
import com.selrara.fiinote.browser.BrowserActivity;
import com.selrara.fiinote.calendar.CalendarActivity;
import com.selrara.fiinote.editor.FiiNote;

final class ImeMenuClickListener implements View.OnClickListener {

    final LeftMenuItemBinder parent;

    ImeMenuClickListener(LeftMenuItemBinder parent) {
        this.parent = parent;
    }

    @Override
    public final void onClick(View view) {
        // Each host type keeps its own pageScrollFrame field, so the same call is repeated for
        // each type. Any other activity gets no layout change.
        if (parent.activity instanceof FiiNote) {
            ((FiiNote) parent.activity).pageScrollFrame.showLayout(R.layout.nest_menu_ime, false, true, SettingsPanel.touchListener, false);
        } else if (parent.activity instanceof BrowserActivity) {
            ((BrowserActivity) parent.activity).pageScrollFrame.showLayout(R.layout.nest_menu_ime, false, true, SettingsPanel.touchListener, false);
        } else if (parent.activity instanceof CalendarActivity) {
            ((CalendarActivity) parent.activity).pageScrollFrame.showLayout(R.layout.nest_menu_ime, false, true, SettingsPanel.touchListener, false);
        }
        // The object is not kept. Its constructor runs after showLayout has swapped in the IME
        // layout, and it runs even when no host type matched.
        new ImeToggleViews(parent.activity);
    }
}
