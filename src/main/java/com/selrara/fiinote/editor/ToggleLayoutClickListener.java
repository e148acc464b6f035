/*
 * Starts a purchase for the bar's current plan type. The last argument is 0 when paypal is set and
 * 1 otherwise.
 */
package com.selrara.fiinote.editor;

import android.view.View;

final class ToggleLayoutClickListener implements View.OnClickListener
{
    final PayBarController editor;
    
    ToggleLayoutClickListener(final PayBarController editor) {
        this.editor = editor;
    }
    
    @Override
    public final void onClick(final View view) {
        PayBarController.startPurchase(this.editor.owner, this.editor.subscription, this.editor.paypal ? 0 : 1);
    }
}
