package com.selrara.fiinote.commonviews;

import com.selrara.fiinote.storage.AlarmEntry;
import com.selrara.fiinote.storage.NoteEntry;
import com.selrara.fiinote.storage.NoteStorage;

/**
 * One row of a page list: a page, a search hit in a page, a folder header or a date header.
 */
public class PageEntry {
	public NoteEntry note;
	public AlarmEntry reminder;
	/** id of the page, null for header rows */
	public String name;
	public String title;
	public CharSequence text;
	public String header;
	public CharSequence details;
	/** folder of a folder row or of the page a search hit is in */
	public String path;
	public String folder;
	/** page id of a search hit ("" for the "more results" row) */
	public String noteId;
	public int hitPage, hitStart, hitEnd;
	public int moreCount;
	public int childCount;
	public int year = -1, month = -1, day = -1;
	public boolean shortcut;
	public boolean hasPrefixIcon;

	/** A reminder row; it stands for the reminder's page when that page exists. */
	public PageEntry(AlarmEntry reminder) {
		this(reminder.file == null ? null : NoteStorage.findPage(reminder.file, null), false);
		this.reminder = reminder;
	}

	public PageEntry(NoteEntry note, boolean shortcut) {
		this.note = note;
		this.shortcut = shortcut;
		if (note != null) {
			name = note.id;
			path = note.folder;
			title = note.getTitle(false);
		}
	}

	public PageEntry(NoteEntry note, boolean shortcut, int moreCount) {
		this(note, shortcut);
		this.moreCount = moreCount;
	}

	public PageEntry(String noteId, String path, int hitPage, int hitStart, int hitEnd, int moreCount) {
		this.noteId = noteId;
		this.path = path;
		this.hitPage = hitPage;
		this.hitStart = hitStart;
		this.hitEnd = hitEnd;
		this.moreCount = moreCount;
		header = noteId == null ? "" : null;
	}

	public PageEntry(String header, int year, int month, int day) {
		this.header = header;
		this.year = year;
		this.month = month;
		this.day = day;
	}

	/** A row that stands for one page (not a header). */
	public final boolean isPage() {
		return note != null && note.id != null && note.id.length() != 0;
	}

	/** Rows that can be checked for move, copy or delete. */
	public final boolean isSelectable() {
		return isPage() && header == null;
	}
}
