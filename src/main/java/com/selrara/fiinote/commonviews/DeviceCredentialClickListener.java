/*
 * Lets the user pick the system screen lock as a folder's lock while recording a new one. On click
 * it asks the keyguard service for a confirm-credential intent and launches it with request code
 * 65. LockScreenController.onDeviceResult handles that code in its fallback branch, which stores
 * "lock_device" as the lock. The folder keys are saved in AppSettings first so that branch can
 * read them back when the result arrives.
 */
package com.selrara.fiinote.commonviews;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.storage.AppSettings;

final class DeviceCredentialClickListener implements View.OnClickListener {
    final LockScreenController owner;

    DeviceCredentialClickListener(LockScreenController ownecontroller) {
        owner = ownecontroller;
    }

    @Override
    public final void onClick(View v) {
        KeyguardManager myKM = null;

        // The KeyguardManager is fetched only on Lollipop or later; on older systems myKM stays
        // null and the toast branch runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            myKM = (KeyguardManager) owner.activity.getSystemService(Context.KEYGUARD_SERVICE);
        }

        if ((myKM != null) && myKM.isKeyguardSecure()) {

            try {
                Intent i;
                i = myKM.createConfirmDeviceCredentialIntent(null, null);
                if (i != null) {
                    AppSettings.setString1(owner.primaryKey);
                    AppSettings.setString2(owner.secondaryKey);
                    owner.activity.startActivityForResult(i, 65);
                }
            } catch (Exception e) {

            }

        } else {
            Toast.makeText(owner.activity,
                    owner.activity.getString(R.string.prompt_lock_screen_not_setup),
                    Toast.LENGTH_LONG).show();
        }

    }
}
