/*
 * Handles the banner's affirmative button. On an invalid device it updates layoutController state,
 * passing whether serverHost differs from serverHosts[1]. Otherwise it records a trial date, hides
 * the banner and opens settings.
 */
package com.selrara.fiinote.editor;

import android.view.View;

import com.selrara.common.SettingsLauncher;
import com.selrara.fiinote.storage.AppSettings;

final class UpgradeYesListener implements View.OnClickListener {
    final UpgradeBanner owner;

    UpgradeYesListener(UpgradeBanner owner) {
    	this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        if(!AppSettings.isDeviceValid(owner.activity)) {
        	owner.activity.layoutController.updateState(true, false, !com.selrara.fiinote.storage.AppSettings.serverHost.equals(com.selrara.fiinote.storage.AppSettings.serverHosts[1]));
        }else {
	    	AppSettings.setTrialDate(System.currentTimeMillis());
        	owner.hide();
            SettingsLauncher.open(owner.activity);
        }
    }
}
