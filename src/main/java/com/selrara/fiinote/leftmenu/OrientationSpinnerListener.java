/*
 * Stores the orientation choice from the left menu spinner and applies it. The spinner is flashed,
 * the position is saved through AppSettings, and the saved orientation minus one is requested on
 * the activity.
 */
package com.selrara.fiinote.leftmenu;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.widgets.ViewUtils;

final class OrientationSpinnerListener implements AdapterView.OnItemSelectedListener {
    final LeftMenuSettingsPanel menu;
    final Activity activity;

    OrientationSpinnerListener(LeftMenuSettingsPanel menu, Activity activity) {
        this.menu = menu;
        this.activity = activity;
    }

    @Override
    public final void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        ViewUtils.flash(adapterView);
        AppSettings.setOrientation(position);
        // The request is made only when it differs from the activity's current requested
        // orientation.
        if (AppSettings.load(null).orientation - 1 != this.activity.getRequestedOrientation()) {
            this.activity.setRequestedOrientation(AppSettings.load(null).orientation - 1);
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> adapterView) {
    }
}
