/*
 * Enables the four selection buttons and unticks fixed and custom while leaving popupCheck as it
 * was. It then builds a panel with a SelectAllCallback and wraps it in a new WidgetBackgroundPanel
 * bound to the configure activity.
 */
package com.selrara.fiinote.widget;

import android.view.View;

import com.selrara.fiinote.widgets.ViewUtils;
import com.selrara.fiinote.leftmenu.WidgetBackgroundPanel;

final class SelectAllClickListener implements View.OnClickListener {
	final WidgetConfigure configure;

	SelectAllClickListener(WidgetConfigure widgetConfigure) {
		this.configure = widgetConfigure;
	}

	public final void onClick(View v) {
		ViewUtils.setEnabled(this.configure.selectButton, true);
		ViewUtils.setEnabled(this.configure.restoreButton, true);
		ViewUtils.setEnabled(this.configure.clearButton, true);
		ViewUtils.setEnabled(this.configure.extraButton, true);
		this.configure.fixedCheck.setChecked(false);
		this.configure.customCheck.setChecked(false);
		View view =this.configure. buildPanel(new SelectAllCallback(this));
		new WidgetBackgroundPanel(this.configure, view);
	}
}
