package com.selrara.fiinote.storage;

import android.app.Activity;
import android.content.Intent;

import com.selrara.fiinote.browser.BrowserActivity;
import com.selrara.fiinote.browser.HomeActivity;
import com.selrara.fiinote.calendar.CalendarActivity;
import com.selrara.fiinote.editor.FiiNote;

import java.util.ArrayList;

/**
 * Where each screen returns to when it closes. A screen kind is 1 editor, 2 browser, 3 calendar,
 * 4 the calendar again and 5 home; an entry says that the screen of kind owner, when closed,
 * starts intent (null: nothing) of kind kind.
 */
public final class ActivityCleaner {
	static final class Entry {
		final Intent intent;
		final int kind;
		final int owner;

		Entry(Intent intent, int kind, int owner) {
			this.intent = intent;
			this.kind = kind;
			this.owner = owner;
		}
	}

	static final ArrayList<Entry> entries = new ArrayList<Entry>();

	private ActivityCleaner() {
	}

	static int kindOf(Activity a) {
		if (a instanceof FiiNote) return 1;
		if (a instanceof BrowserActivity) return 2;
		if (a instanceof CalendarActivity) return 3;
		if (a instanceof HomeActivity) return 5;
		return 0;
	}

	public static synchronized void clean() {
		entries.clear();
	}

	public static synchronized void push(Intent intent, int kind, int owner) {
		entries.add(new Entry(intent, kind, owner));
	}

	/**
	 * Drops the entries of the owner whose kind matches, or whose intent has the filter given.
	 */
	public static synchronized void finishMatching(Intent filter, int kind, int owner) {
		for (int i = entries.size() - 1; i >= 0; i--) {
			Entry e = entries.get(i);
			if (e.owner != owner) continue;
			if (e.kind == kind || (filter != null && e.intent != null && e.intent.filterEquals(filter))) {
				entries.remove(i);
			}
		}
	}

	static synchronized Entry take(int owner) {
		for (int i = entries.size() - 1; i >= 0; i--) {
			if (entries.get(i).owner == owner) return entries.remove(i);
		}
		return null;
	}

	public static synchronized boolean shouldClean(FiiNote note) {
		for (Entry e : entries) {
			if (e.owner == 1) return true;
		}
		return false;
	}

	/**
	 * Returns to the screen the editor was opened from, if it was; true when it did.
	 */
	public static boolean tryClose(FiiNote note, boolean finish) {
		Entry e = take(1);
		if (e == null) return false;
		if (e.intent != null) note.startActivity(e.intent);
		if (finish) note.finish();
		return true;
	}

	/**
	 * Closes the screen, starting the one it returns to first.
	 */
	public static void exitApp(Activity a) {
		Entry e = take(kindOf(a));
		if (e != null && e.intent != null) a.startActivity(e.intent);
		a.finish();
	}
}
