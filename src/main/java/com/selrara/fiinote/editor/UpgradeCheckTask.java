/*
 * Performs the upgrade check request on a background thread. It serializes account, locale, device
 * and usage data into a byte buffer, posts it over HTTPS to the host chosen by mode, and passes
 * the UTF-8 reply to an UpgradeResultTask on the UI thread. On any exception it resets the
 * banner's checking flag and stamps lastCheckTime itself, so the ten-minute retry throttle still
 * applies.
 */
package com.selrara.fiinote.editor;

import com.selrara.fiinote.net.HttpClient;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.cloud.CloudAccount;
import com.selrara.fiinote.widgets.ViewUtils;

import java.io.ByteArrayOutputStream;

final class UpgradeCheckTask implements Runnable {
    final UpgradeBanner owner;
    final int mode;
    final String deviceId;
    final long elapsed;
    final String payload;
    final boolean forced;

    UpgradeCheckTask(UpgradeBanner owner, int mode, String deviceId, long elapsed, String payload, boolean forced) {
    	this.owner = owner;
    	this.mode = mode;
    	this.deviceId = deviceId;
    	this.elapsed = elapsed;
    	this.payload = payload;
    	this.forced = forced;
    }

    @Override
    public final void run() {
        String result;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The request starts with a single zero byte. The 8-byte buf is scratch space shared
            // by every writeString and writeLong call.
            baos.write(0);
            byte[] buf = new byte[8];
            CloudAccount acc = CloudAccount.getInstance();
            ViewUtils.writeString(baos, acc != null ? acc.userId : null, buf);
            ViewUtils.writeString(baos, AppSettings.languageCode, buf);
            ViewUtils.writeString(baos, AppSettings.countryCode, buf);
            ViewUtils.writeString(baos, ViewUtils.getModel(), buf);
            ViewUtils.writeString(baos, ViewUtils.getOsVersion(), buf);
            ViewUtils.writeString(baos, payload, buf);
            ViewUtils.writeString(baos, deviceId, buf);
            // This long is written only when deviceId is null, so the record layout differs
            // between the two cases.
            if(deviceId == null)
                ViewUtils.writeLong(baos, elapsed, buf);
            ViewUtils.writeLong(baos, NoteStorage.notesStore().order.count + NoteStorage.archiveStore().order.count, buf);
            // write(int) on a ByteArrayOutputStream keeps only the low 8 bits of each setting.
            baos.write(AppSettings.load(null).homepage);
            baos.write(AppSettings.load(null).handwriteMode);
            baos.write(AppSettings.load(null).defState);
            
            // Bit flags: 1 is featureFlag, 2 palmRejected, 4 forced, 8 tablet. featureFlag on a
            // tablet gives 1 | 8 = 9.
            int settingsFlag = 0;
            if(AppSettings.load(null).featureFlag)
                settingsFlag |= 1;
            if(AppSettings.load(null).palmRejected)
                settingsFlag |= 2;
            if(forced)
                settingsFlag |= 4;
            if(ViewUtils.isTablet(owner.activity))
                settingsFlag |= 8;
            baos.write(settingsFlag);
            
           byte[] responseData = HttpClient.post("https://" + AppSettings.serverHosts[mode] + "/cvk2.jsp", baos.toByteArray(), null, new byte[2048]);
           result = responseData != null ? new String(responseData, "UTF-8"): null;
        } catch (Throwable t) {
        	t.printStackTrace();
            UpgradeBanner.checking = false;
            UpgradeBanner.lastCheckTime = System.currentTimeMillis();
            return;
        }

        owner.activity.runOnUiThread(new UpgradeResultTask(this, result));
    }
}
