/*
 * Opens the page that was tapped in the recent-pages list. The adapter supplies the page entry for
 * the row position, and its name goes to whichever host shows the list: the editor, the browser or
 * the calendar. Taps in any other activity type are ignored.
 */
package com.selrara.fiinote.leftmenu;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import com.selrara.fiinote.browser.BrowserActivity;
import com.selrara.fiinote.calendar.CalendarActivity;
import com.selrara.fiinote.commonviews.NoteListAdapter;
import com.selrara.fiinote.commonviews.PageEntry;
import com.selrara.fiinote.editor.FiiNote;

final class RecentPageClickListener implements AdapterView.OnItemClickListener {
    final RecentPagesPanel owner;
    final NoteListAdapter adapter;
    final Activity activity;

    RecentPageClickListener(RecentPagesPanel panel, NoteListAdapter adapter, Activity activity) {
        this.owner = panel;
        this.adapter = adapter;
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PageEntry entry = this.adapter.getNote(position);
        // In the editor, the page scroll frame is first switched to layout 0, and then the note is
        // opened by name.
        if (this.activity instanceof FiiNote) {
            ((FiiNote) this.activity).pageScrollFrame.showLayout(0, false, false, null, false);
            ((FiiNote) this.activity).openNote(entry.name, true, true, false);
        } else if (this.activity instanceof BrowserActivity) {
            ((BrowserActivity) this.activity).openNote(entry.name);
        } else if (this.activity instanceof CalendarActivity) {
            ((CalendarActivity) this.activity).openNote(entry.name);
        }
    }
}
