/*
 * Turns a spinner choice into the Wi-Fi-only sync setting, and resets and reschedules syncing when
 * that setting changes.
 */
package com.selrara.fiinote.leftmenu;

import android.view.View;
import android.widget.AdapterView;

import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.sync.DataFlusher;

/**
 * Position 0 syncs on Wi-Fi only, 1 on any connection.
 */
final class InternetConnectionSelectedListener implements AdapterView.OnItemSelectedListener {
	final SettingsMenu parent;

	InternetConnectionSelectedListener(SettingsMenu parent) {
		this.parent = parent;
	}

	@Override
	public final void onItemSelected(AdapterView<?> parentView, View selectedView, int position, long id) {
		// Every position other than 0 means any connection.
		boolean wifiOnly = position == 0;
		// A Spinner also reports its initial selection. Comparing with the stored value keeps that
		// report from resetting the sync schedule.
		if (AppSettings.load(parent.activity).onlyWifiSync != wifiOnly) {
			AppSettings.setOnlyWifiSync(wifiOnly);
			DataFlusher.reset();
			DataFlusher.schedule();
		}
	}

	@Override
	public final void onNothingSelected(AdapterView<?> parentView) {
	}
}
