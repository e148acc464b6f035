package com.selrara.common;

import android.content.Context;
import android.content.pm.ShortcutManager;
import android.os.Build;

/**
 * What the device's launcher can do.
 */
public final class DeviceSupport {
	private DeviceSupport() {
	}

	/**
	 * True when the launcher takes shortcuts an app asks to pin (API 26 on), or the old
	 * INSTALL_SHORTCUT broadcast (before API 26).
	 */
	public static boolean isSsmSupported(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
		ShortcutManager sm = context.getSystemService(ShortcutManager.class);
		return sm != null && sm.isRequestPinShortcutSupported();
	}
}
