/*
 * Opens the widget settings page from left-menu row 2. It shows nest_menu_widget with
 * SettingsPanel.touchListener in the host's pageScrollFrame, then builds a WidgetToggleMenu for
 * the activity.
 */
package com.selrara.fiinote.leftmenu;

import android.view.View;

import com.selrara.fiinote.R;
import com.selrara.fiinote.browser.BrowserActivity;
import com.selrara.fiinote.calendar.CalendarActivity;
import com.selrara.fiinote.editor.FiiNote;

final class WidgetMenuClickListener implements View.OnClickListener {

    final LeftMenuItemBinder parent;

    WidgetMenuClickListener(LeftMenuItemBinder parent) {
        this.parent = parent;
    }

    @Override
    public final void onClick(View view) {
        // Each host type declares its own pageScrollFrame, hence the repeated casts. Any other
        // activity skips the layout change.
        if (parent.activity instanceof FiiNote) {
            ((FiiNote) parent.activity).pageScrollFrame.showLayout(R.layout.nest_menu_widget, false, true, SettingsPanel.touchListener, false);
        } else if (parent.activity instanceof BrowserActivity) {
            ((BrowserActivity) parent.activity).pageScrollFrame.showLayout(R.layout.nest_menu_widget, false, true, SettingsPanel.touchListener, false);
        } else if (parent.activity instanceof CalendarActivity) {
            ((CalendarActivity) parent.activity).pageScrollFrame.showLayout(R.layout.nest_menu_widget, false, true, SettingsPanel.touchListener, false);
        }
        // The menu object is not kept. It is built after the layout swap, and it is built even
        // when no host type matched.
        new WidgetToggleMenu(parent.activity);
    }
}
