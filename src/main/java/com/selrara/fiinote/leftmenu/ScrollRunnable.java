package com.selrara.fiinote.leftmenu;

import android.view.ViewGroup;

import com.selrara.fiinote.commonviews.MenuItemRenderer;

/**
 * Binds the edit-settings rows of SettingsMenu. Which action a row has follows the labels that
 * populateEditSettings put in: with stylus rows keyboard, handwrite, paint, stylus, calc, voice
 * memo, camera, [display mode], advanced; without them edit..., [display mode], advanced.
 */
final class ScrollRunnable extends MenuItemRenderer {
	final SettingsMenu menu;
	final int textZoom;

	ScrollRunnable(SettingsMenu menu, int textZoom) {
		this.menu = menu;
		this.textZoom = textZoom;
	}

	@Override
	public final void bindView(RectangleTextView view, int index, ViewGroup.LayoutParams params) {
		int action;
		if (menu.stylusEnabled) {
			action = index <= EditSettingsRowListener.CAMERA ? index
					: textZoom > 100 && index == EditSettingsRowListener.CAMERA + 1 ? EditSettingsRowListener.DISPLAY : EditSettingsRowListener.ADVANCED;
			if (action == EditSettingsRowListener.STYLUS || action == EditSettingsRowListener.CAMERA)
				view.setSelected(action == EditSettingsRowListener.CAMERA ? com.selrara.fiinote.storage.AppSettings.load(menu.activity).cameraHigh
						: com.selrara.fiinote.storage.AppSettings.load(menu.activity).palmRejected);
		} else {
			action = index == 0 ? EditSettingsRowListener.EDIT
					: textZoom > 100 && index == 1 ? EditSettingsRowListener.DISPLAY : EditSettingsRowListener.ADVANCED;
		}
		view.setOnClickListener(new EditSettingsRowListener(menu, action));
	}
}
