/*
 * Flips owner.reportLogIcon and saves its new selected state as the report-log setting, so the
 * stored flag always matches the icon.
 */
package com.selrara.fiinote.leftmenu;

import android.view.View;

import com.selrara.fiinote.storage.AppSettings;

final class ToggleSettingClickListener implements View.OnClickListener {

    final SettingsPanel owner;

    ToggleSettingClickListener(SettingsPanel owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        owner.reportLogIcon.setSelected(!owner.reportLogIcon.isSelected());
        AppSettings.setReportLog(owner.reportLogIcon.isSelected());
    }
}
