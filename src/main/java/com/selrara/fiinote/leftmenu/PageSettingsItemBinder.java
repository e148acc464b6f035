package com.selrara.fiinote.leftmenu;

import android.app.Activity;
import android.view.ViewGroup;

import com.selrara.fiinote.commonviews.MenuItemRenderer;

/**
 * Binds the first rows of SettingsMenu: general, the shop helper when shown, and page settings.
 */
final class PageSettingsItemBinder extends MenuItemRenderer {
	final SettingsMenu menu;
	final Activity activity;
	final boolean shopHelper;

	PageSettingsItemBinder(SettingsMenu menu, Activity activity, boolean shopHelper) {
		this.menu = menu;
		this.activity = activity;
		this.shopHelper = shopHelper;
	}

	@Override
	public final void bindView(RectangleTextView view, int index, ViewGroup.LayoutParams params) {
		view.setOnClickListener(new PageSettingsRowListener(this, index == 0 ? 0 : shopHelper && index == 1 ? 1 : 2));
	}

	/** The shop-helper label is marked with U+FFFB; the mark is not shown. */
	@Override
	public final String transform(String title) {
		return title.length() > 0 && title.charAt(0) == '\uFFFB' ? title.substring(1) : title;
	}
}
