package com.selrara.fiinote.leftmenu;

import android.view.View;

final class SettingsToggleListener implements View.OnClickListener {
    final LeftMenuState settingsPanel;

    SettingsToggleListener(LeftMenuState state) {
        this.settingsPanel = state;
    }

    @Override
    public final void onClick(View view) {
        // Flips the option box, then copies its new selected state into the alarm's vibrate flag.
        this.settingsPanel.optionBox.setSelected(!this.settingsPanel.optionBox.isSelected());
        this.settingsPanel.alarmInfo.vibrate = this.settingsPanel.optionBox.isSelected();
    }
}
