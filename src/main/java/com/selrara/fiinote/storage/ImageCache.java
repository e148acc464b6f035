package com.selrara.fiinote.storage;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Decoded thumbnails and attachment images by file path, dropped when the stores close.
 */
public final class ImageCache {
	private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	public static Bitmap get(String path) {
		return cache.get(path);
	}

	public static void put(String path, Bitmap bitmap) {
		cache.put(path, bitmap);
	}

	public static void clear() {
		cache.evictAll();
	}
}
