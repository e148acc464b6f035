/*
 * Forwards a tap on left-menu row 0 to QuickLaunchPanel.openTemplateMenu, passing SettingsPanel's
 * shared touch listener.
 */
package com.selrara.fiinote.leftmenu;

import android.view.View;

final class OpenLeftMenuClickListener implements View.OnClickListener {

    final LeftMenuItemBinder parent;

    OpenLeftMenuClickListener(LeftMenuItemBinder parent) {
        this.parent = parent;
    }

    @Override
    public final void onClick(View view) {
        QuickLaunchPanel.openTemplateMenu(parent.activity, SettingsPanel.touchListener);
    }
}
