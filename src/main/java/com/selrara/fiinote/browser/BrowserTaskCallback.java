package com.selrara.fiinote.browser;

import com.selrara.fiinote.dlg.BackgroundTask;

final class BrowserTaskCallback implements BackgroundTask {
    final BrowserActivity activity;

    BrowserTaskCallback(BrowserActivity browserActivity) {
        activity = browserActivity;
    }

    /**
     * Runs access$3400 in the background; afterwards pages are reloaded and toolbars reset.
     */
    @Override
    public final Object doInBackground() {
        BrowserActivity.access$3400();
        return true;
    }

    @Override
    public final void onPostExecute(Object result) {
        activity.reloadPages();
        activity.resetToolbars();
    }
}
