/*
 * Opens the settings page when a ScrollInterceptor fires. It finds the activity from the view,
 * asks that host's pageScrollFrame to show nest_menu_set_layout, and builds a SettingsMenu to fill
 * it. The instance that fired decides stylus mode: only SettingsMenu.editSettingsAction asks for
 * it.
 */
package com.selrara.fiinote.leftmenu;

import android.app.Activity;
import android.view.View;

import com.selrara.fiinote.R;
import com.selrara.fiinote.browser.BrowserActivity;
import com.selrara.fiinote.calendar.CalendarActivity;
import com.selrara.fiinote.commonviews.ScrollInterceptor;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.widgets.ViewUtils;

final class SettingsOpenAction implements ScrollInterceptor {
    @Override
    public final boolean intercept(View view, boolean right) {
        // The view's context may wrap the activity, so ViewUtils.findActivity is used to reach it
        // before the type checks.
        Activity activity = (Activity) ViewUtils.findActivity(view.getContext());
        if (activity instanceof FiiNote) {
            ((FiiNote) activity).pageScrollFrame.showLayout(R.layout.nest_menu_set_layout, false, true, null, false);
        } else if (activity instanceof BrowserActivity) {
            ((BrowserActivity) activity).pageScrollFrame.showLayout(R.layout.nest_menu_set_layout, false, true, null, false);
        } else if (activity instanceof CalendarActivity) {
            ((CalendarActivity) activity).pageScrollFrame.showLayout(R.layout.nest_menu_set_layout, false, true, null, false);
        }
        // The SettingsMenu object is not kept. Its constructor wires every control on the page
        // that was just shown.
        new SettingsMenu(activity, false, this == SettingsMenu.editSettingsAction);
        // It always returns false after opening the page.
        return false;
    }
}
