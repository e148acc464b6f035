/*
 * Handles the auto-sync toggle in SettingsMenu. Flipping it shows or hides the interval spinner
 * and stores the interval in milliseconds (0 when off) through AppSettings.setAutoSync. The
 * flusher is then reset and, when sync is on, scheduled.
 */
package com.selrara.fiinote.leftmenu;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.sync.DataFlusher;

/**
 * The auto-sync toggle: on, sync runs at the interval of the spinner; off, the interval is 0 and
 * the spinner hides.
 */
final class PasteAction implements View.OnClickListener {
	final SettingsMenu menu;
	final ImageView toggle;
	final Spinner intervalSpinner;
	final Activity activity;

	PasteAction(SettingsMenu menu, ImageView toggle, Spinner intervalSpinner, Activity activity) {
		this.menu = menu;
		this.toggle = toggle;
		this.intervalSpinner = intervalSpinner;
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		boolean on = !toggle.isSelected();
		toggle.setSelected(on);
		intervalSpinner.setVisibility(on ? View.VISIBLE : View.GONE);
		int position = intervalSpinner.getSelectedItemPosition();
		// With no spinner selection the last entry of syncIntervalsMinutes is used. An entry of 15
		// becomes 15*60*1000 = 900000 ms.
		if (position < 0)
			position = SettingsMenu.syncIntervalsMinutes.length - 1;
		// DataFlusher is reset or scheduled only when setAutoSync returns true.
		if (AppSettings.setAutoSync(on ? SettingsMenu.syncIntervalsMinutes[position] * 60 * 1000 : 0)) {
			DataFlusher.reset();
			if (on)
				DataFlusher.schedule();
		}
	}
}
