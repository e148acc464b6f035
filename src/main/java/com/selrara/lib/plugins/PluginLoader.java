package com.selrara.lib.plugins;

import android.content.Context;

import com.selrara.fiinote.storage.StoragePaths;

import java.io.File;

/**
 * Makes the folders the insert plugins keep their files in: animated pictures and the header image.
 */
public final class PluginLoader {
	public static void load(Context context) {
		new File(StoragePaths.getGifPath()).mkdirs();
		new File(StoragePaths.getHeaderImagePath()).getParentFile().mkdirs();
	}
}
