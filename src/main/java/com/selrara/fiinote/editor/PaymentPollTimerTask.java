/*
 * Runs once on the Timer's own thread and only forwards the work to the UI thread with
 * runOnUiThread, where PaymentPollUiTask refreshes the pay bar.
 */
package com.selrara.fiinote.editor;

import java.util.TimerTask;

final class PaymentPollTimerTask extends TimerTask
{
    final PaymentClickListener listener;
    
    PaymentPollTimerTask(final PaymentClickListener listener) {
        this.listener = listener;
    }
    
    @Override
    public final void run() {
        this.listener.editor.owner.runOnUiThread(new PaymentPollUiTask(this));
    }
}
