/*
 * Handles the second of the three icon buttons on row 0 of an icon-style popup menu. It reports
 * code items.length + 7 and always closes the menu afterwards.
 */
package com.selrara.fiinote.commonviews;

import android.view.View;

final class ExtraAction2ClickListener implements View.OnClickListener {
    final PopupMenuAdapter owner;

    ExtraAction2ClickListener(PopupMenuAdapter ownepopupmenuadapter) {
        owner = ownepopupmenuadapter;
    }

    @Override
    public final void onClick(View v) {
        if (owner.host.listener != null)
            owner.host.listener.onItemClick(owner.items.length + 7);
        owner.host.dismiss();
    }
}
