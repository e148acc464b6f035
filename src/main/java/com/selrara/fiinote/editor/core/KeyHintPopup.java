package com.selrara.fiinote.editor.core;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selrara.fiinote.storage.AppSettings;

/**
 * The small label shown above a pressed toolbar key (its name, a colour code, a hint).
 */
public final class KeyHintPopup {
	public final TextView textView;
	private final PopupWindow window;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable dismissTask = new Runnable() {
		@Override
		public void run() {
			dismiss();
		}
	};

	KeyHintPopup(Context context) {
		textView = new TextView(context);
		int pad = (int) (8 * AppSettings.density);
		textView.setPadding(pad, pad / 2, pad, pad / 2);
		textView.setTextSize(18);
		window = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
		window.setTouchable(false);
		show(false);
	}

	/** Sets the label's colours for a dark (true) or light page. */
	public final void show(boolean dark) {
		textView.setTextColor(dark ? 0xFFFFFFFF : 0xFF000000);
		window.setBackgroundDrawable(new ColorDrawable(dark ? 0xE0303030 : 0xE0F0F0F0));
	}

	/**
	 * Shows text centred above x, y; x - scrollX, y - scrollY is the point in the window.
	 */
	public final void show(View anchor, CharSequence text, float x, float y, float scrollX, float scrollY) {
		handler.removeCallbacks(dismissTask);
		textView.setText(text);
		textView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int w = textView.getMeasuredWidth(), h = textView.getMeasuredHeight();
		int left = (int) (x - scrollX - w / 2f);
		int top = (int) (y - scrollY - h - 4 * AppSettings.density);
		if (anchor == null || anchor.getWindowToken() == null) {
			return;
		}
		if (window.isShowing()) {
			window.update(left, top, w, h);
		} else {
			window.showAtLocation(anchor, Gravity.NO_GRAVITY, left, top);
		}
	}

	public final boolean isShowing() {
		return window.isShowing();
	}

	/** Keeps the label shown a while longer. */
	public final void refresh() {
		if (window.isShowing()) {
			handler.removeCallbacks(dismissTask);
			handler.postDelayed(dismissTask, 600);
		}
	}

	/** Takes the label away after a short moment. */
	public final void hide() {
		handler.removeCallbacks(dismissTask);
		handler.postDelayed(dismissTask, 250);
	}

	public final void dismiss() {
		handler.removeCallbacks(dismissTask);
		if (window.isShowing()) {
			window.dismiss();
		}
	}
}
