/*
 * Opens a new EditDialog on each click, built from the activity and the settings panel's
 * notification icon view.
 */
package com.selrara.fiinote.leftmenu;

import android.app.Activity;
import android.view.View;

import com.selrara.fiinote.dlg.EditDialog;

final class OpenEditDialogListener implements View.OnClickListener {
    final LeftMenuSettingsPanel menu;
    final Activity activity;

    OpenEditDialogListener(LeftMenuSettingsPanel menu, Activity activity) {
        this.menu = menu;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        new EditDialog(this.activity, this.menu.notificationIcon).show();
    }
}
