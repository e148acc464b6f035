/*
 * Runs the panel's current query as a find inside the open page. It marks the panel handled so its
 * close action does nothing, closes the panel, and passes the key from buildResult to
 * SearchPanel.openLink.
 */
package com.selrara.fiinote.leftmenu;

import android.app.Activity;
import android.view.View;

import com.selrara.fiinote.editor.FiiNote;

final class FindInPageListener implements View.OnClickListener {
    final SearchPanel owner;
    final Activity activity;

    FindInPageListener(SearchPanel panel, Activity activity) {
        this.owner = panel;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        this.owner.handled = true;
        this.owner.dismiss();
        SearchPanel.openLink((FiiNote) this.activity, this.owner.buildResult());
    }
}
