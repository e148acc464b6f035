/*
 * Fills the recent-pages list view with the stored recent pages, chosen with the byTime flag, and
 * attaches its tap and long-press handlers. The panel object keeps no state of its own; it is only
 * passed to both listeners as their owner.
 */
package com.selrara.fiinote.leftmenu;

import android.app.Activity;
import android.widget.ListView;

import com.selrara.fiinote.R;
import com.selrara.fiinote.commonviews.NoteListAdapter;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.AppSettings;

public final class RecentPagesPanel {
    public RecentPagesPanel(Activity activity, boolean byTime) {
        ListView listView = (ListView) activity.findViewById(R.id.recent_pages);
        // Opening this list in the editor clears the editor's search state.
        if (activity instanceof FiiNote)
            ((FiiNote) activity).searchState.clear();
        NoteListAdapter adapter = new NoteListAdapter(listView.getContext(),
                AppSettings.load(activity).getRecentPages(byTime));
        listView.setAdapter(adapter);
        listView.setOnItemLongClickListener(new RecentPagesLongClickListener(this, activity, adapter));
        listView.setOnItemClickListener(new RecentPageClickListener(this, adapter, activity));
    }
}
