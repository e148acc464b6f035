/*
 * Confirm action of the clear-recent-pages dialog. It empties the list's adapter, tells the list
 * view to redraw, and then clears the recent page ids kept in the app settings.
 */
package com.selrara.fiinote.leftmenu;

import android.content.DialogInterface;

import com.selrara.fiinote.storage.AppSettings;

final class ClearRecentPagesListener implements DialogInterface.OnClickListener {
    final RecentPagesLongClickListener parent;

    ClearRecentPagesListener(RecentPagesLongClickListener parent) {
        this.parent = parent;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.parent.adapter.clear();
        this.parent.adapter.notifyDataSetChanged();
        AppSettings.clearRecentPageIds();
    }
}
