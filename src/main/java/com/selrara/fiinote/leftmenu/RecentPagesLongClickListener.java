/*
 * A long press on any row of the recent-pages list shows a confirm dialog offering to clear the
 * recent pages. Which row was pressed does not matter. Confirming runs ClearRecentPagesListener,
 * which reaches back to this listener's adapter.
 */
package com.selrara.fiinote.leftmenu;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import com.selrara.fiinote.R;
import com.selrara.fiinote.commonviews.NoteListAdapter;
import com.selrara.fiinote.dlg.DialogHelper;

final class RecentPagesLongClickListener implements AdapterView.OnItemLongClickListener {
    final RecentPagesPanel owner;
    final Activity activity;
    final NoteListAdapter adapter;

    RecentPagesLongClickListener(RecentPagesPanel panel, Activity activity, NoteListAdapter adapter) {
        this.owner = panel;
        this.activity = activity;
        this.adapter = adapter;
    }

    @Override
    public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        DialogHelper.showConfirmDialog(this.activity, R.string.prompt,
                this.activity.getString(R.string.recent_pages), R.string.clear,
                new ClearRecentPagesListener(this));
        // Returning true consumes the long press, so no item click follows it.
        return true;
    }
}
