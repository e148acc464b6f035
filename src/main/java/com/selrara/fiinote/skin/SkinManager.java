package com.selrara.fiinote.skin;

import com.selrara.fiinote.storage.ThemeColors;

/**
 * The look of the side menu. The app ships one skin, so its drawables serve as they are.
 */
public final class SkinManager {
	private SkinManager() {
	}

	public static int themedRes(int resId) {
		return resId;
	}

	public static int textColor() {
		return ThemeColors.textColor;
	}
}
