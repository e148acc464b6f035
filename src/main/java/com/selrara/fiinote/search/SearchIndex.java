package com.selrara.fiinote.search;

import android.content.Context;

import com.selrara.fiinote.storage.NoteEntry;
import com.selrara.fiinote.storage.NoteStorage;

import java.util.HashMap;

/**
 * Plain lower-case text of each page, read once and kept by page id and modified time, for
 * searching.
 */
public final class SearchIndex {
	static Context context;
	private static final HashMap<String, String> texts = new HashMap<String, String>();
	private static final HashMap<String, Long> stamps = new HashMap<String, Long>();

	private SearchIndex() {
	}

	public static void init(Context c) {
		context = c.getApplicationContext() != null ? c.getApplicationContext() : c;
		synchronized (texts) {
			texts.clear();
			stamps.clear();
		}
	}

	/** The page's text as stored (title and body), or null when it has none. */
	public static String textOf(NoteEntry e) {
		synchronized (texts) {
			Long stamp = stamps.get(e.id);
			if (stamp != null && stamp.longValue() == e.modified)
				return texts.get(e.id);
		}
		String text = NoteStorage.readPageText(context, e);
		synchronized (texts) {
			texts.put(e.id, text);
			stamps.put(e.id, e.modified);
		}
		return text;
	}

	static NoteEntry find(String path, String noteId) {
		return NoteStorage.storeFor(path).find(noteId);
	}
}
