package com.selrara.fiinote.storage;

import android.graphics.Point;
import android.view.View;
import android.view.WindowInsets;

/**
 * Records the bottom (navigation bar) and top (status bar) insets of the window.
 */
final class InsetsListener implements View.OnApplyWindowInsetsListener {
	@Override
	public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
		AppSettings.windowInsetSizes = new Point(insets.getSystemWindowInsetBottom(), insets.getSystemWindowInsetTop());
		return v.onApplyWindowInsets(insets);
	}
}
