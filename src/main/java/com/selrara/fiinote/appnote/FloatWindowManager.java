/*
 * Adds and removes the floating note's single overlay view through the system WindowManager, and
 * the view field alone records whether it is shown. show builds the view once and adds it with
 * top-left gravity; dismiss removes it. Both a refused overlay permission and every dismiss end in
 * the listener's onFloatClosed, so the owner hears of a close either way.
 */
package com.selrara.fiinote.appnote;

import android.app.Application;
import android.graphics.PixelFormat;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowManager;

import com.selrara.fiinote.util.DisplayUtil;

/**
 * The floating note's overlay window: a 52dp FloatView over other apps (needs the draw-over-apps
 * permission).
 */
final class FloatWindowManager {
	private final Application app;
	private final WindowManager wm;
	private FloatListener listener;
	private FloatView view;

	FloatWindowManager(Application app) {
		this.app = app;
		wm = (WindowManager) app.getSystemService(Application.WINDOW_SERVICE);
	}

	void setListener(FloatListener l) {
		listener = l;
	}

	boolean isShowing() {
		return view != null;
	}

	void show() {
		if (view != null)
			return;
		// From Android 6 an overlay needs the user's grant; without it no view is made, and the
		// listener is told as if the window had closed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(app)) {
			close();
			return;
		}
		// 52dp in pixels, e.g. 104 at density 2.
		int size = (int) (52 * DisplayUtil.density);
		// TYPE_APPLICATION_OVERLAY is required from Android 8; NOT_FOCUSABLE leaves key input to
		// the app below, and NO_LIMITS lets the square sit partly off screen.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(size, size,
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
		// Top-left gravity makes lp.x and lp.y offsets from the screen's top-left corner.
		lp.gravity = Gravity.LEFT | Gravity.TOP;
		view = new FloatView(app, null);
		// The view gets the manager and params before it is added with those same params.
		view.attach(wm, lp);
		wm.addView(view, lp);
	}

	void dismiss() {
		if (view != null) {
			try {
				wm.removeView(view);
			} catch (IllegalArgumentException e) {
				// already gone with its window
			}
			// Cleared even when removal failed, so a later show builds a new view.
			view = null;
		}
		close();
	}

	private void close() {
		FloatListener l = listener;
		if (l != null)
			l.onFloatClosed();
	}
}
