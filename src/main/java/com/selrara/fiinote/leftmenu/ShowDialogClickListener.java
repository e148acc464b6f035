/*
 * Opens a new NoticeDialog for the binder's activity on each tap of left-menu row 1.
 */
package com.selrara.fiinote.leftmenu;

import android.view.View;

import com.selrara.fiinote.dlg.NoticeDialog;

final class ShowDialogClickListener implements View.OnClickListener {

    final LeftMenuItemBinder parent;

    ShowDialogClickListener(LeftMenuItemBinder parent) {
        this.parent = parent;
    }

    @Override
    public final void onClick(View view) {
        new NoticeDialog(parent.activity).show();
    }
}
