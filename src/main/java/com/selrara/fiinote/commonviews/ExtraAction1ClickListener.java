/*
 * Handles the first of the three icon buttons on row 0 of an icon-style popup menu. It reports
 * code items.length + 6 and then always closes the menu, whatever the listener returns.
 */
package com.selrara.fiinote.commonviews;

import android.view.View;

final class ExtraAction1ClickListener implements View.OnClickListener {
    final PopupMenuAdapter owner;

    ExtraAction1ClickListener(PopupMenuAdapter ownepopupmenuadapter) {
        owner = ownepopupmenuadapter;
    }

    @Override
    public final void onClick(View v) {
        if (owner.host.listener != null)
            owner.host.listener.onItemClick(owner.items.length + 6);
        owner.host.dismiss();
    }
}
