/*
 * Handles a click on one of the first settings rows, using the row code fixed at construction.
 */
package com.selrara.fiinote.leftmenu;

import android.view.View;

import com.selrara.common.ShopSupport;

/**
 * Rows of PageSettingsItemBinder: 0 general settings, 1 the shop helper, 2 page settings.
 */
final class PageSettingsRowListener implements View.OnClickListener {
	final PageSettingsItemBinder binder;
	final int row;

	PageSettingsRowListener(PageSettingsItemBinder binder, int row) {
		this.binder = binder;
		this.row = row;
	}

	@Override
	public final void onClick(View v) {
		// Row 0 passes the view to SettingsPanel.touchListener as a non-fling intercept, and row 1
		// opens the shop helper. Every other code opens the skin menu with the page-settings
		// action.
		if (row == 0)
			SettingsPanel.touchListener.intercept(v, false);
		else if (row == 1)
			ShopSupport.open(binder.activity);
		else
			QuickLaunchPanel.openSkinMenu(binder.activity, SettingsMenu.pageSettingsAction);
	}
}
