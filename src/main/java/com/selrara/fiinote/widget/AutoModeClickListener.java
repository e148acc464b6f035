/*
 * Handles a click on the fixed option: it ticks fixedCheck, unticks popup and custom, disables the
 * four selection buttons through ViewUtils and then refreshes the shared WidgetConfigure preview.
 */
package com.selrara.fiinote.widget;

import android.view.View;

import com.selrara.fiinote.widgets.ViewUtils;

final class AutoModeClickListener implements View.OnClickListener {
	final WidgetConfigure configure;

	AutoModeClickListener(WidgetConfigure widgetConfigure) {
		this.configure = widgetConfigure;
	}

	public void onClick(View v) {
		this.configure.fixedCheck.setChecked(true);
		ViewUtils.setEnabled(this.configure.selectButton, false);
		ViewUtils.setEnabled(this.configure.restoreButton, false);
		ViewUtils.setEnabled(this.configure.clearButton, false);
		ViewUtils.setEnabled(this.configure.extraButton, false);
		this.configure.popupCheck.setChecked(false);
		this.configure.customCheck.setChecked(false);
		this.configure.refresh();
	}
}
