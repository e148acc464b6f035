package com.selrara.fiinote.storage;

import com.selrara.fiinote.widgets.BaseNode;
import com.selrara.fiinote.widgets.ViewUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;

/**
 * One row of a store index: where a page lives and what the lists show of it without opening it.
 */
public class NoteEntry extends BaseNode {

	/** Newest first, then by id. */
	public static final Comparator<NoteEntry> COMPARATOR = new Comparator<NoteEntry>() {
		@Override
		public int compare(NoteEntry a, NoteEntry b) {
			if (a.modified != b.modified)
				return a.modified > b.modified ? -1 : 1;
			return a.id.compareTo(b.id);
		}
	};

	private static long lastId;

	public String folder;
	public String id;
	public String title;
	public String label;
	public long modified;
	public long created;
	/** 1-based index into AppSettings.penColors/penColors, 0 for none */
	public int color;
	public int style;
	public int mark;
	public int category;
	public int status;
	public int index;
	public int version;
	public int reminderCount;
	public int pinOrder;
	public boolean locked;
	public boolean claimed;
	public boolean playing;
	public boolean flagged;
	public boolean showLabel;
	public boolean voice;
	public boolean hasAttachment;
	public boolean titleOnly;
	public HashSet<String> tags = new HashSet<String>();
	/** the page opened after this one when paging through a list */
	public transient NoteEntry nextEntry;

	public NoteEntry(String folder, String id, String title) {
		this.folder = folder;
		this.id = id;
		this.title = title;
	}

	public NoteEntry(NoteItem item, boolean withTime) {
		this(item.folder, item.id, null);
		update(item, withTime);
		created = item.created != 0 ? item.created : modified;
	}

	/**
	 * A new id from the current time, never equal to one handed out before in this process.
	 */
	public static synchronized String newId() {
		long t = System.currentTimeMillis();
		if (t <= lastId)
			t = lastId + 1;
		lastId = t;
		return Long.toString(t, 36);
	}

	/**
	 * Takes what the index shows from an open page. withTime also stamps the page's save time.
	 */
	public final void update(NoteItem item, boolean withTime) {
		title = item.titleSet || !item.encrypted ? item.getTitle() : null;
		locked = item.encrypted;
		color = item.color;
		style = item.style;
		category = item.kind;
		if (item.isLoaded() && !item.isLocked())
			status = marksOf(item.text);
		tags.clear();
		tags.addAll(item.tags);
		hasAttachment = item.attachCount > 0;
		voice = item.hasVoice();
		if (withTime || modified == 0)
			modified = item.modified != 0 ? item.modified : System.currentTimeMillis();
	}

	/**
	 * What the todo, done and bookmark lists look for in a page's text: 1 a ticked box, 2 an open
	 * box (ObjectSpan), 4 a bookmark (BookmarkSpan).
	 */
	static int marksOf(android.text.Spanned text) {
		int marks = 0;
		for (com.selrara.fiinote.text.ObjectSpan box : text.getSpans(0, text.length(), com.selrara.fiinote.text.ObjectSpan.class))
			marks |= box.isChecked() ? 1 : 2;
		if (text.getSpans(0, text.length(), com.selrara.fiinote.text.BookmarkSpan.class).length > 0)
			marks |= 4;
		return marks;
	}

	/** Deleted pages are those in the trash store. */
	public final boolean isDeleted() {
		return folder != null && folder.startsWith(NoteStorage.FOLDER_TRASH);
	}

	/** A page that was never saved and has no file. */
	public final boolean isBlank() {
		return !new File(NoteItem.filePath(folder, id)).exists();
	}

	public final String getTitle(boolean fallback) {
		if (title != null && title.length() > 0)
			return title;
		if (!fallback)
			return null;
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(created != 0 ? created : modified));
	}

	public final String getThumbPath() {
		return NoteItem.dirPath(folder, id) + "thumbnail.jpg";
	}

	/** The page has no thumbnail yet; it is made when the page is next saved in the editor. */
	public final boolean isThumbPending() {
		return !new File(getThumbPath()).exists();
	}

	public final long getCreatedTime() {
		return created != 0 ? created : modified;
	}

	public final void setNext(NoteEntry next) {
		nextEntry = next;
	}

	/** A page that moves between stores starts over as unsynced. */
	public final void renew() {
		version = 0;
	}

	public final NoteEntry copyTo(String folder, String id) {
		NoteEntry ne = new NoteEntry(folder, id, title);
		ne.label = label;
		ne.modified = System.currentTimeMillis();
		ne.created = ne.modified;
		ne.color = color;
		ne.style = style;
		ne.mark = mark;
		ne.category = category;
		ne.status = status;
		ne.locked = locked;
		ne.showLabel = showLabel;
		ne.voice = voice;
		ne.hasAttachment = hasAttachment;
		ne.titleOnly = titleOnly;
		ne.tags.addAll(tags);
		return ne;
	}

	final void write(OutputStream os, byte[] buf) throws IOException {
		ViewUtils.writeString(os, folder, buf);
		ViewUtils.writeString(os, id, buf);
		ViewUtils.writeString(os, title, buf);
		ViewUtils.writeString(os, label, buf);
		ViewUtils.writeLong(os, modified, buf);
		ViewUtils.writeLong(os, created, buf);
		ViewUtils.writeInt(os, color, buf);
		ViewUtils.writeInt(os, style, buf);
		ViewUtils.writeInt(os, mark, buf);
		ViewUtils.writeInt(os, category, buf);
		ViewUtils.writeInt(os, status, buf);
		ViewUtils.writeInt(os, version, buf);
		ViewUtils.writeInt(os, reminderCount, buf);
		ViewUtils.writeInt(os, pinOrder, buf);
		int flags = (locked ? 1 : 0) | (claimed ? 2 : 0) | (playing ? 4 : 0) | (flagged ? 8 : 0) | (showLabel ? 16 : 0)
				| (voice ? 32 : 0) | (hasAttachment ? 64 : 0) | (titleOnly ? 128 : 0);
		ViewUtils.writeInt(os, flags, buf);
		ViewUtils.writeInt(os, tags.size(), buf);
		for (String tag : tags)
			ViewUtils.writeString(os, tag, buf);
	}

	static NoteEntry read(InputStream is, byte[] buf) throws IOException {
		NoteEntry ne = new NoteEntry(ViewUtils.readString(is, buf), ViewUtils.readString(is, buf), ViewUtils.readString(is, buf));
		ne.label = ViewUtils.readString(is, buf);
		ne.modified = ViewUtils.readLong(is, buf);
		ne.created = ViewUtils.readLong(is, buf);
		ne.color = ViewUtils.readInt(is, buf);
		ne.style = ViewUtils.readInt(is, buf);
		ne.mark = ViewUtils.readInt(is, buf);
		ne.category = ViewUtils.readInt(is, buf);
		ne.status = ViewUtils.readInt(is, buf);
		ne.version = ViewUtils.readInt(is, buf);
		ne.reminderCount = ViewUtils.readInt(is, buf);
		ne.pinOrder = ViewUtils.readInt(is, buf);
		int flags = ViewUtils.readInt(is, buf);
		ne.locked = (flags & 1) != 0;
		ne.claimed = (flags & 2) != 0;
		ne.playing = (flags & 4) != 0;
		ne.flagged = (flags & 8) != 0;
		ne.showLabel = (flags & 16) != 0;
		ne.voice = (flags & 32) != 0;
		ne.hasAttachment = (flags & 64) != 0;
		ne.titleOnly = (flags & 128) != 0;
		int n = ViewUtils.readInt(is, buf);
		if (n < 0)
			throw new IOException();
		for (int i = 0; i < n; ++i)
			ne.tags.add(ViewUtils.readString(is, buf));
		return ne;
	}
}
