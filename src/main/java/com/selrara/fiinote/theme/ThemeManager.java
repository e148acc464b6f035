package com.selrara.fiinote.theme;

import com.selrara.fiinote.browser.BrowserActivity;

/**
 * The theme the icons are drawn for: 0 light (dark icons), 1 dark.
 */
public final class ThemeManager {
	public static int getThemeId() {
		return BrowserActivity.darkTheme ? 1 : 0;
	}
}
