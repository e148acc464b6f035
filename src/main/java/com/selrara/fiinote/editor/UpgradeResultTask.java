/*
 * Applies the check reply on the UI thread. It clears the throttle state, reads a leading ad flag,
 * then hands the rest to PayBarController.verifyPurchase and records or resets paid-server state
 * by the one-character verdict.
 */
package com.selrara.fiinote.editor;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.selrara.fiinote.storage.AppSettings;

final class UpgradeResultTask implements Runnable {
	final UpgradeCheckTask task;
	final String result;

	UpgradeResultTask(UpgradeCheckTask checkTask, String result) {
		this.task = checkTask;
		this.result = result;
	}

    @Override
    public final void run() {

            UpgradeBanner.checking = false;
    	    UpgradeBanner.lastCheckTime = System.currentTimeMillis();
			String r = result;
			// For " 1abc " the flag is '1' and "abc" goes on to verification; a null or blank
			// reply is passed on unchanged.
			if(r != null && (r = r.trim()).length() > 0) {
				char adFlag = r.charAt(0);
				 r = r.substring(1);
				if(adFlag == '1')
				   AppSettings.setSupportAdSeconds(0);
				else
				   AppSettings.setSupportAdSeconds((int)(System.currentTimeMillis() / 1000));
			}
			char result = PayBarController.verifyPurchase(task.owner.activity, task.mode, r);
			if(result != '8') {
				AppSettings.setCadLastSuccessCall(System.currentTimeMillis());
				// && binds tighter than ||, so this reads (no stored server and forced) or (stored
				// server equals mode), and also requires over an hour since lastVerifyTime.
				if(result == '3' && (AppSettings.load(null).cadPaidServer == -1 && task.forced || AppSettings.load(null).cadPaidServer == task.mode) && System.currentTimeMillis() - PayBarController.lastVerifyTime > 3600000L) {
					   AppSettings.setCadPaidServer(-1);
					   SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(task.owner.activity);
					   SharedPreferences.Editor editor = pref.edit();
					   editor.remove("PH_device");
					   editor.commit();
			   }
		}
    }
}
