package com.selrara.fiinote.commonviews;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selrara.fiinote.storage.AppSettings;

/**
 * A small untouchable popup with one centred label, as shown over a pager's thumb or beside the
 * page number while scrolling.
 */
public final class PopupHint {
	final TextView label;
	public final PopupWindow window;

	public PopupHint(Context context) {
		label = new TextView(context);
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12 * AppSettings.density);
		label.setGravity(Gravity.CENTER);
		int pad = (int) (5 * AppSettings.density);
		label.setPadding(pad, pad, pad, pad);
		window = new PopupWindow(label, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
		window.setTouchable(false);
		setDark(false);
	}

	public final void setText(CharSequence text) {
		label.setText(text);
		// The window takes the label's new width at once, so callers can place it by width.
		label.measure(0, 0);
		window.setWidth(label.getMeasuredWidth());
	}

	/**
	 * dark: light text on a dark box, otherwise the reverse.
	 */
	public final void setDark(boolean dark) {
		label.setTextColor(dark ? 0xFFF0F0F0 : 0xFF202020);
		window.setBackgroundDrawable(new ColorDrawable(dark ? 0xF0303030 : 0xF0F5F5F5));
	}
}
