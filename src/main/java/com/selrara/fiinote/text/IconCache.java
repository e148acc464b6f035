package com.selrara.fiinote.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;

import com.selrara.fiinote.R;

/**
 * The small icons drawn inside text (list rows, badges), decoded once and kept by index.
 */
public final class IconCache {
	private static IconCache instance;

	private final Context context;
	private final SparseArray<Bitmap> bitmaps = new SparseArray<Bitmap>();

	private IconCache(Context context) {
		this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
	}

	public static synchronized void init(Context context) {
		if (instance == null && context != null) {
			instance = new IconCache(context);
		}
	}

	/** The cache, made with context when there is none yet; null before any context was given. */
	public static synchronized IconCache getInstance(Context context) {
		init(context);
		return instance;
	}

	private static int resourceOf(int index) {
		switch (index) {
		case 5:
			return R.drawable.fav_fill;
		case 6:
			return R.drawable.search_b;
		case 11:
			return R.drawable.attach;
		case 12:
			return R.drawable.shortcut;
		case 15:
			return R.drawable.lock_b;
		case 16:
			return R.drawable.menu_blue;
		default:
			return 0;
		}
	}

	public synchronized Bitmap getBitmap(int index) {
		Bitmap b = bitmaps.get(index);
		if (b == null || b.isRecycled()) {
			int res = resourceOf(index);
			if (res == 0) {
				return null;
			}
			b = BitmapFactory.decodeResource(context.getResources(), res);
			bitmaps.put(index, b);
		}
		return b;
	}
}
