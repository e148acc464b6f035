/*
 * Dismisses the banner. First it stores a trial date of now when none is recorded (0) or when the
 * device is valid.
 */
package com.selrara.fiinote.editor;

import android.view.View;

import com.selrara.fiinote.storage.AppSettings;

final class UpgradeNoListener implements View.OnClickListener {
    final UpgradeBanner owner;

    UpgradeNoListener(UpgradeBanner owner) {
    	this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
    	if(AppSettings.load(null).trialDate == 0 || AppSettings.isDeviceValid(owner.activity))
    	   AppSettings.setTrialDate(System.currentTimeMillis());
    	owner.hide();
    }

}
