/*
 * Opens the tapped row of the recent-pages list in the editor. The recent list is read from
 * settings again at tap time and matched by position.
 */
package com.selrara.fiinote.browser;

import android.view.View;
import android.widget.AdapterView;

import com.selrara.fiinote.storage.AppSettings;

/**
 * A page of the recent list opens in the editor.
 */
final class RecentPageClickListener implements AdapterView.OnItemClickListener {
	final BrowserActivity activity;

	RecentPageClickListener(BrowserActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		java.util.ArrayList<com.selrara.fiinote.commonviews.PageEntry> pages = AppSettings.load(activity).getRecentPages(false);
		// A position beyond the freshly read list is ignored rather than indexed.
		if (position < pages.size())
			activity.openNote(pages.get(position).note.id);
	}
}
