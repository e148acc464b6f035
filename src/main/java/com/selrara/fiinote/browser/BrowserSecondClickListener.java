package com.selrara.fiinote.browser;

import android.view.View;

final class BrowserSecondClickListener implements View.OnClickListener {
    final BrowserActivity activity;

    BrowserSecondClickListener(BrowserActivity browserActivity) {
        activity = browserActivity;
    }

    /**
     * Clicks are forwarded to BrowserActivity.access$2900 with the owning activity.
     */
    @Override
    public final void onClick(View v) {
        BrowserActivity.access$2900(activity);
    }
}
