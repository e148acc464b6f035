/*
 * Closes the pay bar, then asks the payments object to verify the purchase. For a subscription
 * this needs a cloud account with a user id. For a one-time purchase it passes null.
 */
package com.selrara.fiinote.editor;

import android.view.View;

import com.selrara.fiinote.storage.cloud.CloudAccount;

final class AccountSyncClickListener implements View.OnClickListener
{
    final PayBarController editor;
    
    AccountSyncClickListener(final PayBarController editor) {
        this.editor = editor;
    }
    
    @Override
    public final void onClick(final View view) {
        this.editor.hide();
        if (this.editor.subscription) {
            final CloudAccount account = CloudAccount.getInstance();
            // Without a signed-in account or user id, nothing is verified, but the bar has already
            // been hidden above.
            if (account != null && account.userId != null) {
                this.editor.payments.verifySubscription(account.userId);
            }
        }
        else {
            this.editor.payments.verifyOneTime(null);
        }
    }
}
