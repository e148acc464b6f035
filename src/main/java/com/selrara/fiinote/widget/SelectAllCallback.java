/*
 * Callback that SelectAllClickListener hands to buildPanel. On intercept it unselects the select
 * and clear buttons, refreshes WidgetConfigure and returns true, the same steps PopupModeCallback
 * takes.
 */
package com.selrara.fiinote.widget;

import android.view.View;

import com.selrara.fiinote.commonviews.ScrollInterceptor;

final class SelectAllCallback implements ScrollInterceptor {
	final SelectAllClickListener selectAllClickListener;

	SelectAllCallback(SelectAllClickListener selectAllClickListener) {
		this.selectAllClickListener = selectAllClickListener;
	}

	public boolean intercept(View target, boolean isWindow) {
		this.selectAllClickListener.configure.selectButton.setSelected(false);
		this.selectAllClickListener.configure.clearButton.setSelected(false);
		this.selectAllClickListener.configure.refresh();
		return true;
	}
}
