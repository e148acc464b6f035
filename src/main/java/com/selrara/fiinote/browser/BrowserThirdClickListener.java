/*
 * Click handler bound to the browser activity. Each tap is delegated to the activity and the
 * clicked view is not inspected.
 */
package com.selrara.fiinote.browser;

import android.view.View;

final class BrowserThirdClickListener implements View.OnClickListener {
    final BrowserActivity activity;

    BrowserThirdClickListener(BrowserActivity browserActivity) {
        activity = browserActivity;
    }

    /**
     * Clicks open the new folder dialog.
     */
    @Override
    public final void onClick(View v) {
        activity.showNewFolderDialog();
    }
}
