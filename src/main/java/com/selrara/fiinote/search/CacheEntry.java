package com.selrara.fiinote.search;

/**
 * What a list row shows for a page: its text (from the match on when found by a search), whether
 * that text is a match, its thumbnail and a one-line summary.
 */
public final class CacheEntry {
	public final CharSequence text;
	public final boolean highlight;
	public final String thumbPath;
	public final String summary;

	public CacheEntry(CharSequence text, boolean highlight, String thumbPath, String summary) {
		this.text = text;
		this.highlight = highlight;
		this.thumbPath = thumbPath;
		this.summary = summary;
	}
}
