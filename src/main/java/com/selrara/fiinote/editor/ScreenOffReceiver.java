package com.selrara.fiinote.editor;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;

/**
 * Registered for SCREEN_OFF while a screen may show over the lock screen: once the screen goes off
 * the window no longer dismisses or shows over the keyguard, so the next wake shows the lock.
 */
public final class ScreenOffReceiver extends BroadcastReceiver {
    final Activity activity;

    public ScreenOffReceiver(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
            return;
        if (activity instanceof FiiNote) {
            ((FiiNote) activity).shownOnLockScreen = false;
            ((FiiNote) activity).clearWindowFlags();
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
    }
}
