/*
 * Re-enables the four selection buttons, restores the select button's highlight, unselects clear
 * and unticks popup and fixed before refreshing; customCheck is not changed here.
 */
package com.selrara.fiinote.widget;

import android.view.View;

import com.selrara.fiinote.widgets.ViewUtils;

final class RestoreSelectionClickListener implements View.OnClickListener {
	final WidgetConfigure configure;

	RestoreSelectionClickListener(WidgetConfigure widgetConfigure) {
		this.configure = widgetConfigure;
	}

	@Override
	public final void onClick(View v) {
		ViewUtils.setEnabled(this.configure.selectButton, true);
		ViewUtils.setEnabled(this.configure.restoreButton, true);
		ViewUtils.setEnabled(this.configure.clearButton, true);
		ViewUtils.setEnabled(this.configure.extraButton, true);
		// modeSelected derives the highlight from configure.mode, so the last stored mode shows
		// again.
		this.configure.selectButton.setSelected(ViewUtils.modeSelected(this.configure.mode));
		this.configure.clearButton.setSelected(false);
		this.configure.popupCheck.setChecked(false);
		this.configure.fixedCheck.setChecked(false);
		this.configure.refresh();
	}
}
