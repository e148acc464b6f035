/*
 * Callback that PopupModeClickListener gives to buildPanel; when it fires it deselects the select
 * and clear buttons, refreshes the shared WidgetConfigure and always returns true.
 */
package com.selrara.fiinote.widget;

import android.view.View;

import com.selrara.fiinote.commonviews.ScrollInterceptor;

final class PopupModeCallback implements ScrollInterceptor {
	final PopupModeClickListener popupModeClickListener;

	PopupModeCallback(PopupModeClickListener popupModeClickListener) {
		this.popupModeClickListener = popupModeClickListener;
	}

	public boolean intercept(View target, boolean isWindow) {
		this.popupModeClickListener.configure.selectButton.setSelected(false);
		this.popupModeClickListener.configure.clearButton.setSelected(false);
		this.popupModeClickListener.configure.refresh();
		return true;
	}
}
