/*
 * Handles the third icon button on row 0 of an icon-style popup menu. It reports code items.length
 * + 8, which follows the six row-icon codes, and always closes the menu.
 */
package com.selrara.fiinote.commonviews;

import android.view.View;

final class ExtraAction3ClickListener implements View.OnClickListener {
    final PopupMenuAdapter owner;

    ExtraAction3ClickListener(PopupMenuAdapter ownepopupmenuadapter) {
        owner = ownepopupmenuadapter;
    }

    @Override
    public final void onClick(View v) {
        if (owner.host.listener != null)
            owner.host.listener.onItemClick(owner.items.length + 8);
        owner.host.dismiss();
    }
}
