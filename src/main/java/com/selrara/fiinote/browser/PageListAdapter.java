/*
 * List adapter over an array of page entries for the browser activity, with a parallel checked
 * array for select mode. The checked array is kept the same length as the items: moveItem shifts
 * it on reorders and reallocates it cleared when the count changes. Lists of 30 or more entries
 * can be revealed in stages. startReveal sets visibleCount, getCount reports it, and each
 * advanceReveal call widens it and sends message 4 to the given handler for the next step. getView
 * binds rows through PageListItemView, using the activity's sort mode, select mode and accent
 * color.
 */
package com.selrara.fiinote.browser;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.selrara.fiinote.R;
import com.selrara.fiinote.commonviews.PageEntry;
import com.selrara.fiinote.layout.ViewInflater;
import com.selrara.fiinote.storage.BookHandle;
import com.selrara.fiinote.storage.NoteStorage;

public final class PageListAdapter extends BaseAdapter {
    /**
     * Row position that getView hides; -1 matches no position.
     */
    private int hiddenPosition = -1;
    /**
     * Rows exposed during a staged reveal. 0 means no reveal is in progress and the whole array is
     * shown.
     */
    private int visibleCount;
    private PageEntry[] items;
    private final BrowserActivity activity;
    /**
     * Check flags indexed like the items. The field is public, so the long-click listener writes
     * it directly.
     */
    public boolean[] checked;
    private LayoutInflater inflater;
    private Typeface typeface;

    public PageListAdapter(Context context, PageEntry[] entries, Typeface font) {
        items = entries;
        activity = (BrowserActivity) context;
        checked = new boolean[entries.length];
        typeface = font;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Linear, case-sensitive search by name. It returns the first match or -1, and a null pageName
     * throws.
     */
    public final int indexOfName(String pageName) {
        int i = 0;
        while (i < items.length) {
            if (pageName.equals(items[i].name)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    public final PageEntry getPage(int position) {
        // Positions at or past the end give null; negative positions throw.
        return position >= items.length ? null : items[position];
    }

    // Grows the number of shown rows step by step until the whole list is shown
    public final void advanceReveal(Handler handler) {
        // Steps go 1, 4, 8, 16 rows, then add 30 per step, with delays of 250, 250, 100 and then
        // 50 ms before the next step. E.g. with 100 items: 1, 4, 8, 16, 46, 76, then 106 reaches
        // the end.
        if (visibleCount != 0) {
            int delay = 250;
            if (visibleCount == 1) {
                visibleCount = 4;
            } else if (visibleCount == 4) {
                visibleCount = 8;
            } else if (visibleCount == 8) {
                visibleCount = 16;
                delay = 100;
            } else {
                delay = 50;
                visibleCount += 30;
            }
            // Reaching the full length sets the count back to 0. getCount then returns
            // items.length, and no further step is scheduled.
            if (visibleCount >= items.length) {
                visibleCount = 0;
            } else {
                handler.sendEmptyMessageDelayed(4, delay);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * If the count is unchanged, newItems is taken to be the old array with one entry moved from
     * 'from' to 'to', and the flags shift the same way. E.g. moving 1 to 3 over [a,b,c,d]: the
     * copy gives [a,c,d,d], then flag 3 becomes b, giving [a,c,d,b].
     */
    public final void moveItem(PageEntry[] newItems, int from, int to) {
        if (newItems.length == items.length) {
            items = newItems;
            boolean selected = checked[from];
            if (from < to) {
                System.arraycopy(checked, from + 1, checked, from, to - from);
            } else {
                while (from > to) {
                    checked[from] = checked[from - 1];
                    from--;
                }
            }
            checked[to] = selected;
        } else {
            // A different count drops every check flag.
            items = newItems;
            checked = new boolean[newItems.length];
        }
        notifyDataSetChanged();
    }

    /**
     * Checks each item whose non-null name equals the name of an entry flagged true. Existing
     * checks are kept, and flags must be at least as long as entries.
     */
    public final void checkMatching(PageEntry[] entries, boolean[] flags) {
        int i = 0;
        while (i < items.length) {
            if (items[i].name != null) {
                int j = 0;
                while (j < entries.length) {
                    if (!flags[j] || !items[i].name.equals(entries[j].name)) {
                        j++;
                    } else {
                        checked[i] = true;
                        break;
                    }
                }
            }
            i++;
        }
    }

    /**
     * Compares typefaces by reference and reports whether it changed. It does not redraw rows.
     */
    public final boolean updateTypeface(Typeface newTypeface) {
        if (typeface == newTypeface) {
            return false;
        }
        typeface = newTypeface;
        return true;
    }

    /**
     * Returns the adapter's own array, not a copy.
     */
    public final PageEntry[] getItems() {
        return items;
    }

    /**
     * Counts only up to getCount, so during a staged reveal only the exposed rows count.
     */
    public final int countSelectable() {
        int count = 0;
        int total = getCount();
        for (int i = 0; i < total; i++) {
            if (getPage(i).isSelectable()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Walks the full checked array whatever the reveal state. This relies on checked and items
     * having the same length.
     */
    public final int countCheckedSelectable() {
        int count = 0;
        for (int i = 0; i < checked.length; i++) {
            PageEntry entry = getPage(i);
            if (checked[i] && entry.isSelectable()) {
                count++;
            }
        }
        return count;
    }

    /**
     * The array is sized by countCheckedSelectable and filled using the same test, so the two must
     * stay in step.
     */
    public final String[] getCheckedNames() {
        String[] names = new String[countCheckedSelectable()];
        int index = 0;
        for (int i = 0; i < checked.length; i++) {
            PageEntry entry = getPage(i);
            if (checked[i] && entry.isSelectable()) {
                names[index++] = entry.name;
            }
        }
        return names;
    }

    /**
     * Sets every flag, including rows that are not selectable, then updates the activity title.
     * Rows are not redrawn here.
     */
    public final void checkAll() {
        for (int i = 0; i < checked.length; i++) {
            checked[i] = true;
        }
        activity.updateTitle();
    }

    public final void uncheckAll() {
        for (int i = 0; i < checked.length; i++) {
            checked[i] = false;
        }
        activity.updateTitle();
    }

    /**
     * A staged reveal starts only for 30 or more items; the return value says whether it started.
     */
    public final boolean startReveal() {
        if (items.length < 30) {
            return false;
        }
        visibleCount = 1;
        return true;
    }

    @Override
    public final int getCount() {
        // While revealing, the list sees only the first visibleCount rows.
        return visibleCount > 0 ? visibleCount : items.length;
    }

    @Override
    public final Object getItem(int position) {
        return getPage(position);
    }

    @Override
    public final long getItemId(int position) {
        return (long) position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // With no items, the row is returned as given, which may be null.
        if (checked.length == 0) {
            return convertView;
        }
        if (convertView == null) {
            // New rows are inflated; recycled rows have any leftover animation cleared.
            convertView = ViewInflater.inflate(inflater, R.layout.browser_list_item2);
        } else {
            convertView.setAnimation(null);
        }
        // Without a notes store, the row is returned unbound.
        if (NoteStorage.notesStore() == null) {
            return convertView;
        }
        PageListItemView view = (PageListItemView) convertView.findViewById(R.id.page);
        view.setBackgroundDrawable(null);
        PageEntry page = getPage(position);
        // An entry with neither name nor title is made clickable. The others are neither clickable
        // nor long-clickable at the view level, which leaves their presses to the list. Only these
        // other rows can be hidden by hiddenPosition.
        if (page.name == null && page.title == null) {
            view.setLongClickable(false);
            view.setClickable(true);
        } else {
            view.setLongClickable(false);
            view.setClickable(false);
            if (position == hiddenPosition) {
                convertView.setVisibility(View.INVISIBLE);
                return convertView;
            }
        }
        // Visibility is reset on every bind because a recycled row may have been hidden.
        convertView.setVisibility(View.VISIBLE);
        view.bind(convertView, page, position, BookHandle.fromSortMode(activity.getSortMode()), activity.selectMode, typeface, BrowserActivity.accentColor, checked[position]);
        return convertView;
    }
}
