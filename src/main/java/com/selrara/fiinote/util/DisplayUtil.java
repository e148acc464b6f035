package com.selrara.fiinote.util;

import android.content.Context;

/**
 * Screen density for code that runs without the editor's settings (the floating note service).
 */
public final class DisplayUtil {
	public static float density = 1f;

	private DisplayUtil() {
	}

	public static void init(Context context) {
		density = context.getResources().getDisplayMetrics().density;
	}
}
