package com.selrara.fiinote.leftmenu;

import android.app.Activity;
import android.view.View;

import com.selrara.fiinote.browser.BrowserActivity;
import com.selrara.fiinote.calendar.CalendarActivity;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.StoragePaths;
import com.selrara.fiinote.widgets.ViewUtils;

final class ToggleOptionClickListener implements View.OnClickListener {

    final SettingsPanel owner;
    final Activity activity;

    ToggleOptionClickListener(SettingsPanel owner, Activity activity) {
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // The storage window opens only when ViewUtils.canWriteStorage allows it for this activity.
        if (!(activity instanceof Activity) || ViewUtils.canWriteStorage(activity)) {
            // Each host type owns its own storage window. The storage mode is resolved again on
            // every click, so a change made since the menu opened is picked up.
            if (activity instanceof FiiNote) {
                ((FiiNote) activity).storageWindow.show(StoragePaths.resolveStorageMode(true), false);
            } else if (activity instanceof BrowserActivity) {
                ((BrowserActivity) activity).storageWindow.show(StoragePaths.resolveStorageMode(true), false);
            } else if (activity instanceof CalendarActivity) {
                ((CalendarActivity) activity).storageWindow.show(StoragePaths.resolveStorageMode(true), false);
            }
        }
    }
}
