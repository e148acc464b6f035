/*
 * Saves the auto-save choice from the left menu spinner, after the spinner is flashed.
 */
package com.selrara.fiinote.leftmenu;

import android.view.View;
import android.widget.AdapterView;

import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.widgets.ViewUtils;

final class PreferenceSelectListener implements AdapterView.OnItemSelectedListener {
    final LeftMenuSettingsPanel menu;

    PreferenceSelectListener(LeftMenuSettingsPanel menu) {
        this.menu = menu;
    }

    @Override
    public final void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        ViewUtils.flash(adapterView);
        // The position is mapped through LeftMenuSettingsPanel.autoSaveValueAt, so the stored
        // value is that mapping's result rather than the raw index.
        AppSettings.setAutoSave(LeftMenuSettingsPanel.autoSaveValueAt(position));
    }

    @Override
    public final void onNothingSelected(AdapterView<?> adapterView) {
    }
}
