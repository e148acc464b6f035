/*
 * Click handler that forwards every tap on its view to the browser activity to clear the current
 * search.
 */
package com.selrara.fiinote.browser;

import android.view.View;

final class BrowserFourthClickListener implements View.OnClickListener {
    final BrowserActivity activity;

    BrowserFourthClickListener(BrowserActivity browserActivity) {
        activity = browserActivity;
    }

    @Override
    public final void onClick(View v) {
        activity.clearSearch();
    }
}
