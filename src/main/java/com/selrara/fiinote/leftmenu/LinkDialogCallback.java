/*
 * Scroll interceptor set as a view tag by LinkDialog. On its first intercept it marks the dialog
 * changed and, when autoApply is set, applies the link. Later calls, or any call after a button
 * has closed the dialog, only return true.
 */
package com.selrara.fiinote.leftmenu;

import android.view.View;

import com.selrara.fiinote.commonviews.ScrollInterceptor;

final class LinkDialogCallback implements ScrollInterceptor {
    final LinkDialog dialog;
    final boolean autoApply;

    LinkDialogCallback(LinkDialog dialog, boolean autoApply) {
        this.dialog = dialog;
        this.autoApply = autoApply;
    }

    @Override
    public final boolean intercept(View scrollFrame, boolean toRight) {
        if (!this.dialog.linkChanged) {
            this.dialog.linkChanged = true;
            if (this.autoApply) {
                LinkDialog.applyLink(this.dialog);
            }
        }
        return true;
    }
}
