/*
 * Click listener for one of the three home pages, chosen by page index. Page 0 reads the recent
 * pages again and opens the tapped one in the editor, and page 1 hands the click to a new
 * FolderClickListener. Any other page starts the browser on a search URI built from the list code
 * at that position.
 */
package com.selrara.fiinote.category;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import com.selrara.fiinote.browser.BrowserActivity;
import com.selrara.fiinote.commonviews.PageEntry;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.AppSettings;

import java.util.ArrayList;

/**
 * Rows of the home pages: a recent page opens in the editor, a folder or a list in the browser.
 */
final class HomeItemClickListener implements AdapterView.OnItemClickListener {
	final CategoryBrowser owner;
	final int page;

	HomeItemClickListener(CategoryBrowser owner, int page) {
		this.owner = owner;
		this.page = page;
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		if (page == 0) {
			ArrayList<PageEntry> pages = AppSettings.load(owner.activity).getRecentPages(false);
			// The list is read again at click time; a position past its end does nothing.
			if (position >= pages.size())
				return;
			// The current page is set before the editor starts.
			AppSettings.setCurrentPage(pages.get(position).note.id);
			Intent intent = new Intent(owner.activity, FiiNote.class);
			intent.putExtra("RUN_SELF", true);
			owner.activity.startActivity(intent);
		} else if (page == 1) {
			new FolderClickListener(owner).onItemClick(parent, v, position, id);
		} else {
			Intent intent = new Intent(owner.activity, BrowserActivity.class);
			intent.setData(Uri.parse("fiinote_find://n" + CategoryPagerAdapter.LIST_CODES[position]));
			owner.activity.startActivity(intent);
		}
	}
}
