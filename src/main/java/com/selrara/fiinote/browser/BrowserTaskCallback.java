package com.selrara.fiinote.browser;

import com.selrara.fiinote.dlg.BackgroundTask;
import com.selrara.fiinote.storage.NoteStorage;

final class BrowserTaskCallback implements BackgroundTask {
    final BrowserActivity activity;

    BrowserTaskCallback(BrowserActivity browserActivity) {
        activity = browserActivity;
    }

    /**
     * Refreshes all stores in the background; afterwards pages are reloaded and toolbars reset.
     */
    @Override
    public final Object doInBackground() {
        NoteStorage.refreshAll(activity);
        return true;
    }

    @Override
    public final void onPostExecute(Object result) {
        activity.reloadPages();
        activity.resetToolbars();
    }
}
