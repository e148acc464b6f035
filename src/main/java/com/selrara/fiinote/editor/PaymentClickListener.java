/*
 * Opens the server's payment page in the app's web view, then starts a one-shot timer that
 * refreshes the pay bar a second later. A subscription needs a signed-in account and a token that
 * is not expired. Without one, the bar is hidden and the sign-in dialog and a toast are shown
 * instead. The PayPal flag only changes the page title. dismissTimer acts as a guard: once it is
 * set, further clicks do nothing.
 */
package com.selrara.fiinote.editor;

import android.view.View;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.cloud.CloudAccount;
import com.selrara.fiinote.dlg.DialogHelper;
import com.selrara.fiinote.dlg.DialogHost;
import com.selrara.fiinote.widgets.ViewUtils;

import java.util.Timer;

final class PaymentClickListener implements View.OnClickListener
{
    final PayBarController editor;
    
    PaymentClickListener(final PayBarController editor) {
        this.editor = editor;
    }
    
    @Override
    public final void onClick(final View view) {
        // A non-null dismissTimer means a payment page was already opened from this bar, so repeat
        // taps are ignored.
        if (this.editor.dismissTimer == null) {
            if (this.editor.subscription) {
                final CloudAccount account = CloudAccount.getInstance();
                String userId = null;
                String token = null;
                if (account != null) {
                    // The user id and token are read under the account's lock so that both come
                    // from the same account state.
                    synchronized (account.lock) {
                        userId = account.userId;
                        final String currentToken = account.getToken();
                        // 2592000000 ms = 30 days
                        if (userId == null || account.isExpired(2592000000L)) {
                            token = null;
                        }
                        else {
                            token = currentToken;
                        }
                    }
                }
                // A null token covers three cases: no account, no user id, or a session older than
                // 30 days.
                if (token == null) {
                    this.editor.hide();
                    DialogHost.show(this.editor.owner, 0);
                    Toast.makeText(this.editor.owner, R.string.prompt_need_sign_in, Toast.LENGTH_LONG).show();
                    return;
                }
                String title;
                if (this.editor.paypal) {
                    title = PayBarController.toPaypalLabel(this.editor.owner.getString(R.string.pay_sub_paypal));
                }
                else {
                    title = this.editor.owner.getString(R.string.pay_sub_alipay);
                }
                // The token is URL-encoded because it is appended as a raw query parameter after
                // the params built from the user id.
                ViewUtils.openUrl(this.editor.owner, "https://" + AppSettings.serverHost + "/csub_f.jsp?" + PayBarController.buildPayParams(userId) + "&tok=" + DialogHelper.urlEncode(token, "UTF-8"), title);
            }
            else {
                String title;
                if (this.editor.paypal) {
                    title = PayBarController.toPaypalLabel(this.editor.owner.getString(R.string.pay_onetime_paypal));
                }
                else {
                    title = this.editor.owner.getString(R.string.pay_onetime_alipay);
                }
                ViewUtils.openUrl(this.editor.owner, "https://" + AppSettings.serverHost + "/pay/conetime_f.jsp?" + PayBarController.buildPayParams(null), title);
            }
            // The timer is created only after the page has been opened, and it fires once after
            // 1000 ms through PaymentPollTimerTask.
            this.editor.dismissTimer = new Timer();
            this.editor.dismissTimer.schedule(new PaymentPollTimerTask(this), 1000L);
        }
    }
}
