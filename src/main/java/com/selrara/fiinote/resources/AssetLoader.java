package com.selrara.fiinote.resources;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/** Reads the pictures shipped in the app's assets (papers, page templates), decoding each once. */
public final class AssetLoader {
	public static final AssetLoader instance = new AssetLoader();
	private AssetManager assets;
	private final HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();

	public final void init(final AssetManager assets) {
		this.assets = assets;
	}

	/** The asset picture of that name (also looked up under papers/), or null. */
	public final synchronized Bitmap getBitmap(final String name) {
		if (cache.containsKey(name))
			return cache.get(name);
		Bitmap b = null;
		if (assets != null) {
			for (final String path : new String[] { name, "papers/" + name }) {
				try {
					final InputStream in = assets.open(path);
					try {
						b = BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
					break;
				} catch (IOException e) {
				}
			}
		}
		cache.put(name, b);
		return b;
	}
}
