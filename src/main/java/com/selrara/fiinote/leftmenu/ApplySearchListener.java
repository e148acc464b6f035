/*
 * Click handler for the search panel's second button in link-editing mode 1. In the editor host it
 * closes the panel, hides the keyboard, removes the link being edited from the editor text and
 * refreshes the page. Other host activities ignore the click.
 */
package com.selrara.fiinote.leftmenu;

import android.app.Activity;
import android.view.View;

import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.text.LinkInfo;

final class ApplySearchListener implements View.OnClickListener {
    final SearchPanel owner;
    final Activity activity;
    final LinkInfo source;

    ApplySearchListener(SearchPanel panel, Activity activity, LinkInfo source) {
        this.owner = panel;
        this.activity = activity;
        this.source = source;
    }

    @Override
    public final void onClick(View view) {
        if (this.activity instanceof FiiNote) {
            // The flag is set before dismissing, so SearchResultListener.intercept does nothing if
            // it runs afterwards.
            this.owner.handled = true;
            this.owner.dismiss();
            ((FiiNote) this.activity).setKeyboardShown(false);
            ((FiiNote) this.activity).editor.linkController.removeLink(this.source);
            ((FiiNote) this.activity).topMenuController.refreshPage();
        }
    }
}
