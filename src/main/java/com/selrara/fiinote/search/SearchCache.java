package com.selrara.fiinote.search;

import com.selrara.fiinote.storage.NoteEntry;

import java.io.File;
import java.util.HashMap;

/**
 * Row previews of the pages shown in a list, and the matches a search found, kept until the list
 * is left. SearchProvider.search records its hits here.
 */
public final class SearchCache {
	// longest preview text, in characters
	static final int PREVIEW_LENGTH = 160;
	private final HashMap<String, CacheEntry> previews = new HashMap<String, CacheEntry>();
	private final HashMap<String, CacheEntry> hits = new HashMap<String, CacheEntry>();

	/** Preview of a page: its first text, or the text around the search match on it. */
	public synchronized CacheEntry get(NoteEntry e) {
		if (e == null)
			return null;
		CacheEntry hit = hits.get(e.id);
		if (hit != null)
			return hit;
		CacheEntry ce = previews.get(e.id);
		if (ce == null) {
			String text = SearchIndex.textOf(e);
			String thumb = e.getThumbPath();
			if (thumb != null && !new File(thumb).exists())
				thumb = null;
			String preview = text == null ? null : text.length() > PREVIEW_LENGTH ? text.substring(0, PREVIEW_LENGTH) : text;
			String summary = preview == null ? null : preview.replace('\n', ' ').trim();
			ce = new CacheEntry(preview, false, thumb, summary);
			previews.put(e.id, ce);
		}
		return ce;
	}

	/** The match of a search on page noteId of book path, between start and end of that page's text. */
	public synchronized CacheEntry getSearchHit(String path, String noteId, int page, int start, int end) {
		CacheEntry ce = hits.get(noteId);
		if (ce != null)
			return ce;
		NoteEntry e = SearchIndex.find(path, noteId);
		if (e == null)
			return null;
		String text = SearchIndex.textOf(e);
		if (text == null || start < 0 || end > text.length() || start > end)
			return get(e);
		ce = new CacheEntry(around(text, start, end), true, e.getThumbPath(), null);
		hits.put(noteId, ce);
		return ce;
	}

	/** Remembers where the search matched on e. */
	public synchronized void putHit(NoteEntry e, String text, int start, int end) {
		hits.put(e.id, new CacheEntry(around(text, start, end), true, e.getThumbPath(), null));
	}

	// the match with some text before and after it
	static String around(String text, int start, int end) {
		int from = Math.max(0, start - 40);
		int to = Math.min(text.length(), Math.max(end, from + PREVIEW_LENGTH));
		return (from > 0 ? "\u2026" : "") + text.substring(from, to);
	}

	public synchronized void clear() {
		previews.clear();
		hits.clear();
	}
}
