package com.selrara.popup;

import android.app.Activity;
import android.widget.PopupWindow;

/**
 * The popup window an activity shows over its screen; back closes it first.
 */
public final class PopupHelper {
	final Activity activity;
	public PopupWindow window;

	public PopupHelper(Activity activity) {
		this.activity = activity;
	}

	public final boolean isShowing() {
		return window != null && window.isShowing();
	}

	public final void dismiss() {
		if (isShowing()) {
			window.dismiss();
		}
	}

	/** Back closes the popup; false when none was showing. */
	public final boolean onBack() {
		if (!isShowing()) {
			return false;
		}
		window.dismiss();
		return true;
	}

	/** The activity's views were rebuilt: the popup made over the old ones is dropped. */
	public final void clearWindow() {
		dismiss();
		window = null;
	}
}
