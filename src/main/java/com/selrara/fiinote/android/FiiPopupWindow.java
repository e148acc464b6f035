package com.selrara.fiinote.android;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.PopupWindow;

/**
 * A PopupWindow with a transparent background, so it closes on an outside touch and on back.
 */
public class FiiPopupWindow extends PopupWindow {

	public FiiPopupWindow(View contentView, int width, int height, boolean focusable) {
		super(contentView, width, height, focusable);
		setBackgroundDrawable(new ColorDrawable(0));
	}
}
