/*
 * Resets the selection controls on click: it disables the four selection buttons and unticks popup
 * and custom, then refreshes. fixedCheck is left as it was, whereas AutoModeClickListener also
 * ticks it.
 */
package com.selrara.fiinote.widget;

import android.view.View;

import com.selrara.fiinote.widgets.ViewUtils;

final class ClearSelectionClickListener implements View.OnClickListener {
	final WidgetConfigure configure;

	ClearSelectionClickListener(WidgetConfigure widgetConfigure) {
		this.configure = widgetConfigure;
	}

	public final void onClick(View v) {
		ViewUtils.setEnabled(this.configure.selectButton, false);
		ViewUtils.setEnabled(this.configure.restoreButton, false);
		ViewUtils.setEnabled(this.configure.clearButton, false);
		ViewUtils.setEnabled(this.configure.extraButton, false);
		this.configure.popupCheck.setChecked(false);
		this.configure.customCheck.setChecked(false);
		this.configure.refresh();
	}
}
