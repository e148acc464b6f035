/*
 * Click handler that keeps a reference to the browser activity and delegates each tap to it,
 * without looking at the clicked view.
 */
package com.selrara.fiinote.browser;

import android.view.View;

final class BrowserSecondClickListener implements View.OnClickListener {
    final BrowserActivity activity;

    BrowserSecondClickListener(BrowserActivity browserActivity) {
        activity = browserActivity;
    }

    /**
     * Clicks open the new notebook dialog.
     */
    @Override
    public final void onClick(View v) {
        activity.showNewBookDialog();
    }
}
