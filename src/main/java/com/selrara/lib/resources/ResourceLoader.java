package com.selrara.lib.resources;

import android.content.Context;

import com.selrara.fiinote.storage.StoragePaths;

import java.io.File;

/**
 * Makes the folders the resource pickers read from: emoticons, templates (with market,
 * backgrounds and fonts).
 */
public final class ResourceLoader {
	public static void load(Context context) {
		new File(StoragePaths.getEmotionPath()).mkdirs();
		new File(StoragePaths.getMarketTemplatePath()).mkdirs();
		new File(StoragePaths.getBackgroundPath()).mkdirs();
		new File(StoragePaths.getFontsPath()).mkdirs();
	}
}
