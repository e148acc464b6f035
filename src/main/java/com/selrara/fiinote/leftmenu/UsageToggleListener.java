/*
 * Toggles the left-handed setting from the settings menu. The icon is flipped and its state is
 * saved. The usage layout is then shown again on the host's page frame with
 * SettingsMenu.pageSettingsAction, and a new LeftMenuSettingsPanel is built for the activity.
 */
package com.selrara.fiinote.leftmenu;

import android.app.Activity;
import android.view.View;

import com.selrara.fiinote.R;
import com.selrara.fiinote.browser.BrowserActivity;
import com.selrara.fiinote.calendar.CalendarActivity;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.AppSettings;

final class UsageToggleListener implements View.OnClickListener {
    final LeftMenuSettingsPanel menu;
    final Activity activity;

    UsageToggleListener(LeftMenuSettingsPanel menu, Activity activity) {
        this.menu = menu;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        boolean selected = !this.menu.leftHandedIcon.isSelected();
        this.menu.leftHandedIcon.setSelected(selected);
        AppSettings.setLeftHand(this.menu.leftHandedIcon.isSelected());
        // Only FiiNote, BrowserActivity and CalendarActivity hosts show the layout again; any
        // other activity goes straight to building the panel.
        if (this.activity instanceof FiiNote) {
            ((FiiNote) this.activity).pageScrollFrame.showLayout(R.layout.nest_menu_usage_layout, true, true, SettingsMenu.pageSettingsAction, false);
        } else if (this.activity instanceof BrowserActivity) {
            ((BrowserActivity) this.activity).pageScrollFrame.showLayout(R.layout.nest_menu_usage_layout, true, true, SettingsMenu.pageSettingsAction, false);
        } else if (this.activity instanceof CalendarActivity) {
            ((CalendarActivity) this.activity).pageScrollFrame.showLayout(R.layout.nest_menu_usage_layout, true, true, SettingsMenu.pageSettingsAction, false);
        }
        // Built after the layout is shown again; the reference is dropped, so only the
        // constructor's own work takes effect.
        new LeftMenuSettingsPanel(this.activity);
    }
}
