package com.selrara.fiinote.browser;

import android.view.View;

final class BrowserThirdClickListener implements View.OnClickListener {
    final BrowserActivity activity;

    BrowserThirdClickListener(BrowserActivity browserActivity) {
        activity = browserActivity;
    }

    /**
     * Clicks are forwarded to BrowserActivity.access$3000 with the owning activity.
     */
    @Override
    public final void onClick(View v) {
        BrowserActivity.access$3000(activity);
    }
}
