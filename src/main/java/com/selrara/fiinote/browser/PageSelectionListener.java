/*
 * Drives drag selection in the page list. A press on a page row starts it and, outside select
 * mode, shows a provisional "1 / total" header. onSelectionChanged then does one of three things:
 * it enters select mode, or it reorders a dragged page in storage and then in the adapter, or, in
 * select mode, it makes a tapped unchecked row the only checked one.
 */
package com.selrara.fiinote.browser;

import android.text.SpannableStringBuilder;
import android.view.View;

import com.selrara.fiinote.R;
import com.selrara.fiinote.commonviews.DragSelectListener;
import com.selrara.fiinote.commonviews.PageEntry;
import com.selrara.fiinote.editor.core.SpanUtils;
import com.selrara.fiinote.search.SearchHelper;
import com.selrara.fiinote.storage.BookHandle;
import com.selrara.fiinote.storage.NoteStorage;

final class PageSelectionListener implements DragSelectListener
{
	final BrowserActivity activity;
	
	PageSelectionListener(BrowserActivity activity)
	{
		this.activity= activity;
	}
	
	@Override
	public boolean onSelectionStart(int index)
	{
		// Only page rows may start a selection; returning false refuses all other rows.
		PageEntry entry= activity.pageAdapter.getPage(index);
		if(entry != null && entry.isPage()) 
		{
			if(!activity.selectMode) 
			{
				SpannableStringBuilder ssb= new SpannableStringBuilder(activity.getString(R.string.select) + "  ");
				ssb.append(SpanUtils.colored("1", 0xFFFF0000));
				ssb.append(" / " + activity.pageAdapter.countSelectable());
				activity.categorySelect.setText(ssb);
				activity.categorySelect.setVisibility(View.VISIBLE);
				activity.categoryTitle.setVisibility(View.INVISIBLE);
			}
			return true;
		}
		else
			return false;
	}

	@Override
	public void onSelectionChanged(int ox, int x, boolean direct)
	{
		if(!activity.selectMode) 
		{
			// A selection that ends where it started, without direct set, enters select mode.
			// Anything else puts the normal title back.
			if(ox == x && !direct)
				activity.enterSelectMode();
			else 
			{
				activity.categorySelect.setVisibility(View.INVISIBLE);
				activity.categoryTitle.setVisibility(View.VISIBLE);
			}
		}
		
		if(ox != x) 
		{
			PageEntry startEntry= activity.pageAdapter.getPage(ox);
			PageEntry endEntry= activity.pageAdapter.getPage(x);
			// A start row with a null name has nothing to reorder.
			if(startEntry != null && endEntry != null && startEntry.name != null) 
			{
	      int mode= activity.getSortMode();
	      BookHandle storeSource= NoteStorage.storeFor(startEntry.path);
				if(endEntry.isPage()) 
				{
					// Dropped on a page: the flag passed to reorder follows the drag direction and
					// is flipped for descending sorts. For example, dragging from row 2 to row 5
					// in ascending order passes false.
					NoteStorage.reorder(activity, storeSource, new String[] {startEntry.name}, endEntry.name, BookHandle.isDescending(mode) ? ox < x : ox > x);
				}
				else if(ox < x) 
				{
					// Moving down onto a row that is not a page: the page below the drop row is
					// the anchor, and without one nothing changes.
					PageEntry ep= activity.pageAdapter.getPage(x + 1);
					if(ep != null && ep.isPage()) 
					{
						NoteStorage.reorder(activity, storeSource, new String[] {startEntry.name}, ep.name, BookHandle.isDescending(mode) ? false : true);
					}
					else
					{
						return;
					}
				}
				else 
				{
					// Moving up onto a row that is not a page: the page above is the anchor. Row
					// 0, or a non-page row above, aborts.
					if(x > 0) 
					{
						PageEntry ep= activity.pageAdapter.getPage(x - 1);
						if(ep != null && ep.isPage()) 
						{
							NoteStorage.reorder(activity, storeSource, new String[] {startEntry.name}, ep.name, BookHandle.isDescending(mode));
						}
						else
						{
							return;
						}
					}
					else
					{
						return;
					}
				}
				// The adapter is reloaded from storage in the current sort before moveItem shifts
				// the rows.
				activity.pageAdapter.moveItem(SearchHelper.listPages(activity, activity.currentKey, BookHandle.fromSortMode(mode), BookHandle.isDescending(mode)), ox, x);
			}
		}
		else if(direct)
			return;
		else 
		{
			PageEntry entry= activity.pageAdapter.getPage(ox);
			if(entry != null && entry.name != null) 
			{
				// In select mode, tapping an unchecked row replaces the whole selection with that
				// row; tapping a checked row changes nothing.
				if(activity.selectMode && !activity.pageAdapter.checked[ox])
				{
					activity.pageAdapter.uncheckAll();
					activity.pageAdapter.checked[ox]= true;
					activity.updateTitle();
					activity.pageList.invalidateViews();
				}
			}
		}
	}
}
