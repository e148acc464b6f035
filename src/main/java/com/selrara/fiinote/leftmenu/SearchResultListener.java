/*
 * Applies the search panel's result, according to the mode, when intercept is called. Mode 0 runs
 * the key as a search in the browser, the open page or a general search. Mode 4 inserts the typed
 * text as a tag, and modes 1 and 3 write the key into the link being edited. The panel's handled
 * flag is checked and then set first, so a second call, or a call after a button listener has
 * acted, does nothing.
 */
package com.selrara.fiinote.leftmenu;

import android.app.Activity;
import android.view.View;

import com.selrara.fiinote.browser.BrowserActivity;
import com.selrara.fiinote.commonviews.ScrollInterceptor;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.editor.core.calc.CalcText;
import com.selrara.fiinote.android.FiiSpannableStringBuilder;
import com.selrara.fiinote.search.SearchHelper;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.change.ChangeTracker;

final class SearchResultListener implements ScrollInterceptor {
    final SearchPanel owner;
    final int mode;
    final Activity activity;

    SearchResultListener(SearchPanel panel, int mode, Activity activity) {
        this.owner = panel;
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final boolean intercept(View view, boolean z) {
        // A null result, from empty text with no box checked, still sets handled, so the panel
        // stays spent.
        if (!this.owner.handled) {
            this.owner.handled = true;
            if (this.mode == 0) {
                String result = this.owner.buildResult();
                if (result != null) {
                    if (this.activity instanceof BrowserActivity) {
                        ((BrowserActivity) this.activity).openSearchKey(result);
                    } else if (activity instanceof FiiNote) {
                        final FiiNote activity = (FiiNote) this.activity;
                        // With no current note the find is skipped, and so is an encrypted note
                        // whose password is still unknown; neither case shows anything.
                        if (AppSettings.currentNote == null) {
                            return true;
                        } else if (!AppSettings.currentNote.encrypted
                                || AppSettings.currentNote.password != null) {
                            int code = SearchHelper.parseCode(result);
                            String value = SearchHelper.stripPrefix(code, result);
                            SearchHelper.find(activity, 0, code, value, 0, false);
                        }
                    } else {
                        // Any other host activity opens the general search with the key.
                        SearchHelper.showSearch(activity, result, false);
                    }
                }
            } else if (this.mode == 4) {
                String result = this.owner.buildResult();
                if (result != null && result.startsWith("0_") && AppSettings.currentNote != null) {
                    ChangeTracker.getInstance().markChanged(AppSettings.currentNote.id);
                    ((FiiNote) this.owner.activity).setKeyboardShown(false);
                    CalcText.insertTag((FiiNote) this.owner.activity,
                            (FiiSpannableStringBuilder) ((FiiNote) this.owner.activity).editor.getText(),
                            result.substring(2));
                }
            } else if (this.mode == 1 || this.mode == 3) {
                // Any non-null key, of any kind, is written into the link being edited, after the
                // note is marked changed and the keyboard is hidden.
                String result = this.owner.buildResult();
                if (result != null && AppSettings.currentNote != null) {
                    ChangeTracker.getInstance().markChanged(AppSettings.currentNote.id);
                    ((FiiNote) this.owner.activity).setKeyboardShown(false);
                    ((FiiNote) this.owner.activity).editor.linkController.update(this.owner.linkInfo, 1, result);
                }
            }
        }
        // Every path returns true; the handled flag, not the return value, limits the action to
        // one run.
        return true;
    }
}
