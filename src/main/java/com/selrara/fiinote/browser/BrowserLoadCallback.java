/*
 * Two-step job that builds the browser's page list for the current search and then shows it.
 * doInBackground builds the option items, passing the progress dialog to the builder, and stores a
 * fresh adapter on the activity. onPostExecute relies on that replacement: it installs the
 * adapter, applies the typeface from the config of the book named by currentKey, and shows the
 * list.
 */
package com.selrara.fiinote.browser;

import com.selrara.fiinote.dlg.BackgroundTask;
import com.selrara.fiinote.dlg.ProgressDialog;
import com.selrara.fiinote.search.SearchHelper;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteStorage;

final class BrowserLoadCallback implements BackgroundTask {
    final BrowserActivity activity;
    final ProgressDialog loadTask;

    BrowserLoadCallback(BrowserActivity browserActivity, ProgressDialog progressDialog) {
        activity = browserActivity;
        loadTask = progressDialog;
    }

    @Override
    public final Object doInBackground() {
        activity.pageAdapter = new PageListAdapter(activity,
                SearchHelper.buildOptionItems(activity, activity.stateHolder, activity.pageType, activity.searchKey, loadTask), null);
        return true;
    }

    @Override
    public final void onPostExecute(Object result) {
        activity.refreshPageAdapter();
        activity.pageAdapter.updateTypeface(AppSettings.loadTypeface(NoteStorage.storeFor(activity.currentKey)
                .getConfig(NoteStorage.pathTail(activity.currentKey)).typefacePath));
        activity.showPageList();
    }
}
