/*
 * Runs as a BackgroundTask that asks the server at serverHosts[siteIndex] for the payment status
 * of the given query. The background step stores the decoded reply in the response field. The UI
 * step passes that field to PayBarController.verifyPurchase and shows one of three prompts. It
 * shows a network error, or it reloads payments and thanks the user, or it shows an error that
 * echoes the plan type and the query.
 */
package com.selrara.fiinote.editor;

import com.selrara.fiinote.R;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.dlg.BackgroundTask;
import com.selrara.fiinote.dlg.DialogHelper;
import com.selrara.fiinote.net.HttpClient;

import java.io.UnsupportedEncodingException;

public final class PaymentCheckTask implements BackgroundTask
{
    final int siteIndex;
    final String query;
    final FiiNote owner;
    final boolean subscription;
    String response;
    
    public PaymentCheckTask(final int siteIndex, final String query, final FiiNote owner, final boolean subscription) {
        this.siteIndex = siteIndex;
        this.query = query;
        this.owner = owner;
        this.subscription = subscription;
    }
    
    /**
     * Always returns true. A failed fetch leaves response null, and onPostExecute still passes that to
     * verifyPurchase.
     */
    private Boolean fetchStatus() {
        // The query string goes into the URL while the POST body is null. The 2048-byte array is
        // handed to HttpClient.post as a buffer for the reply.
        final byte[] data = HttpClient.post("https://" + AppSettings.serverHosts[this.siteIndex] + "/pay/checkpay.jsp?" + this.query, null, null, new byte[2048]);
        if (data == null) {
            this.response = null;
            return true;
        }
        try {
            this.response = new String(data, "UTF-8");
            return true;
        }
        catch (UnsupportedEncodingException ex) {
            // UTF-8 is always present on Android and the JVM, so this platform-charset fallback
            // exists only to satisfy the checked exception.
            this.response = new String(data);
            return true;
        }
    }
    
    @Override
    public final Object doInBackground() {
        // The Boolean result is not read by onPostExecute, which relies on the response field set
        // in fetchStatus instead.
        return this.fetchStatus();
    }
    
    @Override
    public final void onPostExecute(final Object o) {
        final char status = PayBarController.verifyPurchase(this.owner, this.siteIndex, this.response);
        if (status == '8') {
            DialogHelper.showTitledMessage(this.owner, R.string.prompt, this.owner.getString(R.string.prompt_err_network));
        }
        else if ((this.subscription && status == '1') || (!this.subscription && (status == '0' || status == '2'))) {
            this.owner.layoutController.payments.reload();
            DialogHelper.showTitledMessage(this.owner, R.string.prompt, this.owner.getString(R.string.thanks));
        }
        else {
            DialogHelper.showTitledMessage(this.owner, R.string.prompt, new StringBuilder().append(this.owner.getString(R.string.prompt_error)).append("[").append(this.subscription ? "s:" : "o:").append(this.query.replace("I", ":I")).append("]").toString());
        }
    }
}
