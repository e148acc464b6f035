/*
 * Long-press handler for the page list that either opens the folder context menu or starts
 * selection. It ignores the press, returning true, while pickTitleRes is set, on a missing entry,
 * and on a non-selectable entry. It returns false in only one case, which leaves the press
 * unhandled.
 */
package com.selrara.fiinote.browser;

import android.view.View;
import android.widget.AdapterView;

import com.selrara.fiinote.commonviews.PageEntry;
import com.selrara.fiinote.storage.BookHandle;

final class PageLongClickListener implements AdapterView.OnItemLongClickListener {
    final BrowserActivity activity;

    PageLongClickListener(BrowserActivity browserActivity) {
        activity = browserActivity;
    }

    @Override
    public final boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
        ((ScrollListView) parent).cancelTouch();
        if (activity.pickTitleRes != 0) {
            return true;
        }
        int numStoredSort = activity.getSortMode();
        PageEntry item = activity.pageAdapter.getPage(position);
        if (item == null) {
            return true;
        }
        // A folder entry with children stores its name as contextPath and opens the activity's
        // context menu for homeButton.
        if (item.folder != null && item.childCount > 0) {
            activity.contextPath = item.name;
            activity.openContextMenu(activity.homeButton);
            return true;
        } else if (!item.isSelectable()) {
            return true;
        } else {
            // Page type -1 combined with a sort mode that maps to 0 leaves the long press
            // unhandled.
            if (activity.pageType == -1 && BookHandle.fromSortMode(numStoredSort) == 0) {
                return false;
            }
            activity.enterSelectMode();
            // Pressing an unchecked row makes it the only checked row. Pressing a row that is
            // already checked keeps the current selection.
            if (!activity.pageAdapter.checked[position]) {
                activity.pageAdapter.uncheckAll();
                activity.pageAdapter.checked[position] = true;
                activity.updateTitle();
                activity.pageList.invalidateViews();
                return true;
            }
            return true;
        }
    }
}
