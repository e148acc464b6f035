package com.selrara.fiinote.util;

import android.content.Context;

import com.selrara.fiinote.nm.Notifier;
import com.selrara.fiinote.storage.AppSettings;

/**
 * What a service of the app needs before it draws: the settings, the density, the notification channel.
 */
public final class AppInitializer {
	private AppInitializer() {
	}

	public static void init(Context context) {
		AppSettings.load(context);
		DisplayUtil.init(context);
		Notifier.init(context, false);
	}
}
