/*
 * Opens the quick-launch setup page from the left menu. It shows nest_menu_launch_set_layout in
 * the host's pageScrollFrame, with QuickLaunchPanel.defaultCallback as the interceptor, then
 * builds a LaunchPanel for the activity.
 */
package com.selrara.fiinote.leftmenu;

import android.view.View;

import com.selrara.fiinote.R;
import com.selrara.fiinote.browser.BrowserActivity;
import com.selrara.fiinote.calendar.CalendarActivity;
import com.selrara.fiinote.editor.FiiNote;

final class LaunchSetMenuClickListener implements View.OnClickListener {

    final LeftMenuItemBinder parent;

    LaunchSetMenuClickListener(LeftMenuItemBinder parent) {
        this.parent = parent;
    }

    @Override
    public final void onClick(View view) {
        // The casts differ only in type, because each host declares its own pageScrollFrame. An
        // activity of any other type skips this step.
        if (parent.activity instanceof FiiNote) {
            ((FiiNote) parent.activity).pageScrollFrame.showLayout(R.layout.nest_menu_launch_set_layout, false, true, QuickLaunchPanel.defaultCallback, false);
        } else if (parent.activity instanceof BrowserActivity) {
            ((BrowserActivity) parent.activity).pageScrollFrame.showLayout(R.layout.nest_menu_launch_set_layout, false, true, QuickLaunchPanel.defaultCallback, false);
        } else if (parent.activity instanceof CalendarActivity) {
            ((CalendarActivity) parent.activity).pageScrollFrame.showLayout(R.layout.nest_menu_launch_set_layout, false, true, QuickLaunchPanel.defaultCallback, false);
        }
        // The result is discarded. LaunchPanel is built after the layout swap and is built even
        // when no host type matched.
        new LaunchPanel(parent.activity);
    }
}
