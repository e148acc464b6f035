/*
 * Saves the auto-sync interval picked in the settings spinner and restarts DataFlusher's schedule
 * when AppSettings reports a change.
 */
package com.selrara.fiinote.leftmenu;

import android.view.View;
import android.widget.AdapterView;

import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.sync.DataFlusher;

final class SyncIntervalSelectedListener implements AdapterView.OnItemSelectedListener {

    final SettingsMenu parent;

    SyncIntervalSelectedListener(SettingsMenu parent) {
        this.parent = parent;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parentView, View selectedView, int position, long id) {
        // The position indexes syncIntervalsMinutes, converted to milliseconds. For example,
        // position 2 gives 60 × 60 × 1000 = 3600000. Reset and schedule run only when setAutoSync
        // returns true.
        if (AppSettings.setAutoSync(SettingsMenu.syncIntervalsMinutes[position] * 60 * 1000)) {
            DataFlusher.reset();
            DataFlusher.schedule();
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parentView) {
    }
}
