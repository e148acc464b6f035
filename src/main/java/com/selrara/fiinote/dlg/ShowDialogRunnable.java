/*
 * Deferred task that shows the DialogHost dialog for the given activity and book type. It reads
 * the Wi-Fi-only sync setting when it runs and always passes false as the last flag.
 */
package com.selrara.fiinote.dlg;

import android.app.Activity;

import com.selrara.fiinote.storage.AppSettings;

final class ShowDialogRunnable implements Runnable {
	final Activity activity;
	final int bookType;
	
	ShowDialogRunnable(Activity activity, int bookType) {
		this.activity=activity;
		this.bookType=bookType;
	}
	
	@Override
	public final void run() {
		DialogHost.show(activity, bookType, AppSettings.load(activity).onlyWifiSync, false);
	}
}
