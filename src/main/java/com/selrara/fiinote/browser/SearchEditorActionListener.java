/*
 * Handles the search field's keyboard action. For action id 3, the IME search action, it hides the
 * keyboard and submits the search; other actions return false so default handling runs.
 */
package com.selrara.fiinote.browser;

import android.view.KeyEvent;
import android.widget.TextView;

import com.selrara.fiinote.widgets.ViewUtils;

final class SearchEditorActionListener implements TextView.OnEditorActionListener {
    final BrowserActivity activity;

    SearchEditorActionListener(BrowserActivity browserActivity) {
        activity = browserActivity;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId != 3) {
            return false;
        }
        ViewUtils.hideKeyboard(activity.searchEdit);
        activity.submitSearch();
        return true;
    }
}
