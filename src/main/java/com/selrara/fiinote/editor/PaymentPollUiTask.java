/*
 * Refreshes the pay bar by calling updateState with false and with the bar's subscription and
 * paypal flags, which are read when this runs rather than when the payment click happened.
 */
package com.selrara.fiinote.editor;

final class PaymentPollUiTask implements Runnable
{
    final PaymentPollTimerTask timerTask;
    
    PaymentPollUiTask(final PaymentPollTimerTask timerTask) {
        this.timerTask = timerTask;
    }
    
    @Override
    public final void run() {
        this.timerTask.listener.editor.updateState(false, this.timerTask.listener.editor.subscription, this.timerTask.listener.editor.paypal);
    }
}
