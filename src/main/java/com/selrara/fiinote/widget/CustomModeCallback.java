/*
 * Callback that CustomModeClickListener hands to WidgetConfigure.switchMode; when intercept fires
 * it reads the result back from the configure's selection object into shared state.
 */
package com.selrara.fiinote.widget;

import android.view.View;

import com.selrara.fiinote.commonviews.ScrollInterceptor;
import com.selrara.fiinote.widgets.ViewUtils;

final class CustomModeCallback implements ScrollInterceptor {
	final CustomModeClickListener customModeClickListener;

	CustomModeCallback(CustomModeClickListener customModeClickListener) {
		this.customModeClickListener = customModeClickListener;
	}

	/**
	 * Returns true without doing anything when no selection exists. Otherwise it deactivates the
	 * selection and copies its current mode into configure.mode before setSelected reads that
	 * field, so the select button's highlight follows the new mode. It then applies the selection,
	 * syncs sizes and refreshes.
	 */
	public boolean intercept(View target, boolean isWindow) {
		if(this.customModeClickListener.configure.selection != null){
			this.customModeClickListener.configure.selection.setActive(false);
			this.customModeClickListener.configure.mode = this.customModeClickListener.configure.selection.currentMode();
			this.customModeClickListener.configure.selectButton.setSelected(ViewUtils.modeSelected(this.customModeClickListener.configure.mode));
			this.customModeClickListener.configure.clearButton.setSelected(false);
			this.customModeClickListener.configure.selection.apply();
			WidgetConfigure.syncSizes(this.customModeClickListener.configure);
			this.customModeClickListener.configure.refresh();
		}
		return true;
	}
}
