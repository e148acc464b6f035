/*
 * Click handler that forwards every tap on its view to the browser activity to reveal the search
 * field.
 */
package com.selrara.fiinote.browser;

import android.view.View;

final class BrowserActivityClickListener implements View.OnClickListener {
    final BrowserActivity activity;

    BrowserActivityClickListener(BrowserActivity browserActivity) {
        activity = browserActivity;
    }

    @Override
    public final void onClick(View v) {
        activity.showSearchField();
    }
}
