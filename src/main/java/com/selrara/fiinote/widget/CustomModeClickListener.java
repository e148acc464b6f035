/*
 * Ticks only customCheck, then starts switchMode with the current mode and a CustomModeCallback
 * that reports back through this listener's configure.
 */
package com.selrara.fiinote.widget;

import android.view.View;

final class CustomModeClickListener implements View.OnClickListener {
	final WidgetConfigure configure;

	CustomModeClickListener(WidgetConfigure widgetConfigure) {
		this.configure = widgetConfigure;
	}

	public final void onClick(View v) {
		this.configure.fixedCheck.setChecked(false);
		this.configure.popupCheck.setChecked(false);
		this.configure.customCheck.setChecked(true);
		this.configure.switchMode(this.configure.mode, new CustomModeCallback(this));
	}
}
