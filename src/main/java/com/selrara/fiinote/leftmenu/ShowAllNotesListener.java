/*
 * Opens the all-notes view from the left menu. The page menu is closed first on a FiiNote,
 * BrowserActivity or CalendarActivity host. The activity's lock screen controller is then started
 * with "##notes/" and "##all".
 */
package com.selrara.fiinote.leftmenu;

import android.app.Activity;
import android.view.View;

import com.selrara.fiinote.browser.BrowserActivity;
import com.selrara.fiinote.calendar.CalendarActivity;
import com.selrara.fiinote.commonviews.LockScreenController;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.ActivityHelper;

final class ShowAllNotesListener implements View.OnClickListener {
    final LeftMenuSettingsPanel menu;
    final Activity activity;

    ShowAllNotesListener(LeftMenuSettingsPanel menu, Activity activity) {
        this.menu = menu;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Any other activity type has no menu closed here but still reaches the lock screen step.
        if (this.activity instanceof FiiNote) {
            ((FiiNote) this.activity).pageScrollFrame.closeMenu(true);
        } else if (this.activity instanceof BrowserActivity) {
            ((BrowserActivity) this.activity).pageScrollFrame.closeMenu(true);
        } else if (this.activity instanceof CalendarActivity) {
            ((CalendarActivity) this.activity).pageScrollFrame.closeMenu(true);
        }
        LockScreenController lockScreenController = ActivityHelper.getLockScreen(this.activity);
        // When ActivityHelper finds no controller, the click ends without opening anything.
        if (lockScreenController != null) {
            lockScreenController.start("##notes/", "##all");
        }
    }
}
