/*
 * Watches the search text. After each change it shows the clear button when there is text. Unless
 * suppressTextChange is set, it also cancels pending updates and schedules message 6 on the UI
 * handler 200 ms later, so rapid typing triggers one update.
 */
package com.selrara.fiinote.browser;

import android.text.Editable;
import android.text.TextWatcher;

final class SearchTextWatcher implements TextWatcher {
    final BrowserActivity activity;

    SearchTextWatcher(BrowserActivity browserActivity) {
        activity = browserActivity;
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
        // 0 and 4 are View.VISIBLE and View.INVISIBLE, so the hidden button still keeps its space.
        activity.clearSearchButton.setVisibility(s.length() > 0 ? 0 : 4);
        if (!activity.suppressTextChange) {
            activity.cancelDelayedUpdates();
            activity.uiHandler.sendEmptyMessageDelayed(6, 200L);
        }
    }
}
