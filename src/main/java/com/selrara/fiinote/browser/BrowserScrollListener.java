/*
 * Records the index of the first visible row on the activity on every scroll callback. Scroll
 * state changes are ignored.
 */
package com.selrara.fiinote.browser;

import android.widget.AbsListView;

final class BrowserScrollListener implements AbsListView.OnScrollListener {
    final BrowserActivity activity;

    BrowserScrollListener(BrowserActivity browserActivity) {
        activity = browserActivity;
    }

    @Override
    public final void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        activity.listPosition = firstVisibleItem;
    }
}
