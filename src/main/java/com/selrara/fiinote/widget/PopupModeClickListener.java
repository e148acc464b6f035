/*
 * Ticks only popupCheck, then builds a panel through buildPanel with a PopupModeCallback and wraps
 * it in a new WidgetBackgroundPanel bound to the configure activity.
 */
package com.selrara.fiinote.widget;

import android.view.View;

import com.selrara.fiinote.leftmenu.WidgetBackgroundPanel;

final class PopupModeClickListener implements View.OnClickListener {
	final WidgetConfigure configure;

	PopupModeClickListener(WidgetConfigure widgetConfigure) {
		this.configure = widgetConfigure;
	}

	public final void onClick(View v) {
		this.configure.fixedCheck.setChecked(false);
		this.configure.customCheck.setChecked(false);
		this.configure.popupCheck.setChecked(true);
		View popupView =this.configure. buildPanel(new PopupModeCallback(this));
		new WidgetBackgroundPanel(this.configure, popupView);
	}
}
