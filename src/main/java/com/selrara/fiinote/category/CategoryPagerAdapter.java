package com.selrara.fiinote.category;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.selrara.fiinote.R;
import com.selrara.fiinote.commonviews.PageEntry;
import com.selrara.fiinote.search.SearchHelper;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteStorage;

import java.util.ArrayList;

/**
 * Home pages: 0 recent pages, 1 books and folders, 2 the special lists (todo, bookmark...).
 */
public final class CategoryPagerAdapter extends PagerAdapter {
	// search codes of the special lists on page 2
	static final String[] LIST_CODES = { "2", "1", "4", "6", "7", "5", "9" };
	final CategoryBrowser owner;
	public final ArrayList<View> items = new ArrayList<View>();

	CategoryPagerAdapter(CategoryBrowser owner) {
		this.owner = owner;
	}

	@Override
	public int getCount() {
		return 3;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ListView lv = new ListView(container.getContext());
		String[] labels;
		if (position == 0) {
			// pages gone to the trash or removed are left out, as the editor would not open them
			ArrayList<PageEntry> pages = AppSettings.load(owner.activity).getRecentPages(false);
			labels = new String[pages.size()];
			for (int i = 0; i < labels.length; i++)
				labels[i] = pages.get(i).note.getTitle(true);
		} else if (position == 1) {
			owner.list = NoteStorage.listMoveTargets(null, false, null);
			labels = new String[owner.list.length];
			for (int i = 0; i < labels.length; i++)
				labels[i] = NoteStorage.displayName(owner.activity, owner.list[i]);
			// the pager, registered for the context menu, holds this list: its rows get the menu once
			lv.setOnItemLongClickListener(owner.menuHandler);
			owner.anchorView = lv;
		} else {
			labels = new String[LIST_CODES.length];
			for (int i = 0; i < labels.length; i++)
				labels[i] = SearchHelper.typeLabel(owner.activity, null, SearchHelper.parseCode(LIST_CODES[i]));
		}
		lv.setAdapter(new ArrayAdapter<String>(owner.activity, R.layout.popup_menu_list_item, R.id.list_item_tv, labels));
		lv.setOnItemClickListener(new HomeItemClickListener(owner, position));
		container.addView(lv);
		while (items.size() <= position)
			items.add(null);
		items.set(position, lv);
		return lv;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
		if (position < items.size())
			items.set(position, null);
	}
}
