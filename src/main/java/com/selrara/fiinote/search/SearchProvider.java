package com.selrara.fiinote.search;

import com.selrara.fiinote.commonviews.PageEntry;
import com.selrara.fiinote.dlg.ProgressDialog;
import com.selrara.fiinote.storage.NoteEntry;
import com.selrara.fiinote.storage.NoteStorage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

/**
 * Searches the pages of the notes and the archive: by words in their text and title, and by their
 * todo, done and bookmark marks.
 */
public final class SearchProvider {
	// mark kinds of listMarked
	static final int TODO = 0, DONE = 1, TODO_DONE = 2, BOOKMARK = 3;
	private static SearchProvider instance;
	private final NoteEntryComparator order = new NoteEntryComparator();

	public static synchronized SearchProvider getInstance() {
		if (instance == null)
			instance = new SearchProvider();
		return instance;
	}

	private static ArrayList<NoteEntry> allPages() {
		ArrayList<NoteEntry> all = new ArrayList<NoteEntry>();
		NoteStorage.notesStore().collectAll(all);
		NoteStorage.archiveStore().collectAll(all);
		return all;
	}

	private static String[] words(String txt) {
		ArrayList<String> list = new ArrayList<String>();
		for (String w : txt.toLowerCase(Locale.getDefault()).trim().split("\\s+"))
			if (w.length() > 0)
				list.add(w);
		return list.toArray(new String[0]);
	}

	/**
	 * Pages holding every word of txt (any one word when anyWord), most recent first; empty when none
	 * does, so matching reminders still list. Where each page matched goes to filter.
	 */
	public NoteEntry[] search(SearchCache filter, String txt, boolean anyWord, ProgressDialog<?> pd) {
		String[] words = words(txt);
		if (words.length == 0)
			return null;
		ArrayList<NoteEntry> all = allPages();
		ArrayList<NoteEntry> found = new ArrayList<NoteEntry>();
		if (pd != null)
			pd.setMax(all.size());
		int n = 0;
		for (NoteEntry e : all) {
			if (pd != null)
				pd.setProgress(++n);
			String text = SearchIndex.textOf(e);
			String title = e.getTitle(false);
			String hay = ((title == null ? "" : title + "\n") + (text == null ? "" : text)).toLowerCase(Locale.getDefault());
			for (String tag : e.tags)
				hay += "\n" + tag.toLowerCase(Locale.getDefault());
			int first = -1, firstEnd = -1;
			boolean all_ = true, any = false;
			for (String w : words) {
				int at = hay.indexOf(w);
				if (at < 0) {
					all_ = false;
				} else {
					any = true;
					if (first < 0 || at < first) {
						first = at;
						firstEnd = at + w.length();
					}
				}
			}
			if (anyWord ? any : all_) {
				found.add(e);
				if (filter != null && text != null) {
					int off = title == null ? 0 : title.length() + 1;
					if (first >= off && firstEnd - off <= text.length())
						filter.putHit(e, text, first - off, firstEnd - off);
				}
			}
		}
		Collections.sort(found, order);
		return found.toArray(new NoteEntry[0]);
	}

	// status bits as the index keeps them from the page text (NoteEntry.marksOf)
	static boolean hasMark(NoteEntry e, int kind) {
		switch (kind) {
		case TODO:
			return (e.status & 2) != 0;
		case DONE:
			return (e.status & 1) != 0;
		case TODO_DONE:
			return (e.status & 3) != 0;
		default:
			return (e.status & 4) != 0;
		}
	}

	/**
	 * The pages with a mark of the given kind, grouped by book: a header row per book, then its
	 * pages.
	 */
	public PageEntry[] listMarked(ProgressDialog<?> pd, int kind) {
		ArrayList<NoteEntry> all = allPages();
		LinkedHashMap<String, LinkedList<NoteEntry>> books = new LinkedHashMap<String, LinkedList<NoteEntry>>();
		int count = 0;
		for (NoteEntry e : all) {
			if (!hasMark(e, kind))
				continue;
			LinkedList<NoteEntry> ll = books.get(e.folder);
			if (ll == null) {
				ll = new LinkedList<NoteEntry>();
				books.put(e.folder, ll);
			}
			ll.add(e);
			count++;
		}
		PageEntry[] items = new PageEntry[count + books.size()];
		int k = 0;
		for (Map.Entry<String, LinkedList<NoteEntry>> b : books.entrySet()) {
			items[k++] = new PageEntry(null, b.getKey(), 0, 0, 0, 0);
			Collections.sort(b.getValue(), order);
			for (NoteEntry e : b.getValue())
				items[k++] = new PageEntry(e, false);
		}
		return items;
	}

	/** Pages for moving the find from page to page: marked ones for the mark types, else by text. */
	public NoteEntry[] findPages(int type, String txt) {
		if (type == 1 || type == 2 || type == 3 || type == 4) {
			int kind = type == 4 ? BOOKMARK : type == 3 ? TODO_DONE : type == 2 ? TODO : DONE;
			ArrayList<NoteEntry> found = new ArrayList<NoteEntry>();
			for (NoteEntry e : allPages())
				if (hasMark(e, kind))
					found.add(e);
			Collections.sort(found, order);
			return found.isEmpty() ? null : found.toArray(new NoteEntry[0]);
		}
		if (txt == null)
			return null;
		return search(null, txt, type == 8, null);
	}

	/** Pages whose text links to or names the page pid. */
	public NoteEntry[] findNotes(String pid) {
		if (pid == null || pid.length() == 0)
			return null;
		String key = pid.toLowerCase(Locale.getDefault());
		ArrayList<NoteEntry> found = new ArrayList<NoteEntry>();
		for (NoteEntry e : allPages()) {
			if (pid.equals(e.id))
				continue;
			String text = SearchIndex.textOf(e);
			if (text != null && text.toLowerCase(Locale.getDefault()).contains(key))
				found.add(e);
		}
		Collections.sort(found, order);
		return found.isEmpty() ? null : found.toArray(new NoteEntry[0]);
	}
}
