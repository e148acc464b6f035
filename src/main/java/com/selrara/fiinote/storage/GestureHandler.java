package com.selrara.fiinote.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

/**
 * Where the cursor stood in each page when it was left, kept with the page's modified time so a
 * page changed since then opens at the top.
 */
public final class GestureHandler {
	private static final HashMap<String, long[]> positions = new HashMap<String, long[]>();
	private static SharedPreferences prefs;

	private final Context context;

	// the activity builds this as a field, before it has a base context: the saved places load on first use
	public GestureHandler(Context context) {
		this.context = context;
	}

	private void load() {
		synchronized (positions) {
			if (prefs == null) {
				prefs = context.getApplicationContext().getSharedPreferences("cursor_positions", Context.MODE_PRIVATE);
				for (java.util.Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
					String[] v = String.valueOf(e.getValue()).split(",");
					try {
						positions.put(e.getKey(), new long[] { Long.parseLong(v[0]), Long.parseLong(v[1]) });
					} catch (RuntimeException x) {
					}
				}
			}
		}
	}

	/** The remembered cursor offset of the page, 0 when none or when the page changed since. */
	public final int restore(String id, long modified) {
		load();
		synchronized (positions) {
			long[] p = positions.get(id);
			return p == null || p[1] != modified ? 0 : (int) p[0];
		}
	}

	public final void forget(String id) {
		load();
		synchronized (positions) {
			if (positions.remove(id) != null && prefs != null)
				prefs.edit().remove(id).apply();
		}
	}

	/** The page was saved by this app: its remembered place stays good for the new time. */
	static void touch(String id, long modified) {
		synchronized (positions) {
			long[] p = id == null ? null : positions.get(id);
			if (p != null && p[1] != modified) {
				p[1] = modified;
				if (prefs != null)
					prefs.edit().putString(id, p[0] + "," + modified).apply();
			}
		}
	}

	static void remember(String id, int selection, long modified) {
		if (id == null)
			return;
		synchronized (positions) {
			positions.put(id, new long[] { selection, modified });
			if (prefs != null)
				prefs.edit().putString(id, selection + "," + modified).apply();
		}
	}
}
