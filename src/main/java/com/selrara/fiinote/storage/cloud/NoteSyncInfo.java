/*
 * Builds a note's sync snapshot either from the live page or from the account's last stored
 * record. It also writes attachment lists in a big-endian binary form. fromPage hashes the text
 * and ink with String.hashCode and takes image and audio flags from the file extensions in the
 * page's attach folder. fromRecord copies the last SyncRecord, or marks the note missing when
 * there is none. The static helpers write fixed-width big-endian numbers and length-prefixed UTF-8
 * strings.
 */
package com.selrara.fiinote.storage.cloud;

import com.selrara.fiinote.storage.NoteEntry;
import com.selrara.fiinote.storage.NoteItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;

/**
 * One note as a sync pass sees it: its key, modified time, content and paint versions (hashes of
 * the text and the ink), summary, kinds of content and attachments. Built from the page for what
 * is to be sent, or from the account's record for what the server holds (missing when there is
 * none).
 */
public final class NoteSyncInfo {
	public String bookPath;
	public String noteId;
	public long modified;
	public int contentVersion;
	public int paintVersion;
	public int revision;
	public long serverVersion;
	public String summary;
	public String[] tags = new String[0];
	public boolean tagsDirty;
	public boolean missing;
	public boolean hasPaint, hasText, hasImages, hasAudio, hasHandwriting;
	public final Attachments attachments = new Attachments();

	/** The files in the page's attach folder: name, size and "<len>.<sha512hex>". */
	public static final class Attachments {
		public final ArrayList<File> files = new ArrayList<File>();

		/**
		 * tmp is reused as the read buffer for every file. The count keeps only its low 16 bits,
		 * and each file writes its name, an 8-byte length and its hash string.
		 */
		public void writeTo(OutputStream out, byte[] tmp) throws IOException {
			writeShort(out, files.size());
			for (File f : files) {
				writeString(out, f.getName());
				writeLong(out, f.length());
				writeString(out, hash(f, tmp));
			}
		}
	}

	/**
	 * note may be null: both versions are then 0 and the text and paint flags stay false.
	 */
	public static NoteSyncInfo fromPage(NoteEntry ne, NoteItem note) {
		NoteSyncInfo s = new NoteSyncInfo();
		s.bookPath = ne.folder;
		s.noteId = ne.id;
		s.modified = ne.modified;
		s.revision = ne.version;
		String content = note != null ? note.getContent() : null;
		String paint = note != null ? note.getPaint() : null;
		// The content's hashCode serves as the version, so identical text gives the same number on
		// each pass.
		s.contentVersion = content != null ? content.hashCode() : 0;
		s.paintVersion = paint != null ? paint.hashCode() : 0;
		s.hasText = content != null && content.length() > 0;
		s.hasPaint = paint != null && paint.length() > 0;
		s.hasHandwriting = s.hasPaint;
		String title = ne.getTitle(true);
		// The title wins. Without one, a 250-character content gives its first 100 characters as
		// the summary.
		s.summary = title != null ? title : content != null ? content.substring(0, Math.min(100, content.length())) : null;
		s.tags = ne.tags.toArray(new String[0]);
		// listFiles returns null when the attach folder doesn't exist, and the page then has no
		// attachments.
		File[] att = new File(NoteItem.dirPath(ne.folder, ne.id), "attach").listFiles();
		if (att != null)
			for (File f : att) {
				// Subfolders are skipped and not counted as attachments.
				if (!f.isFile())
					continue;
				s.attachments.files.add(f);
				// Lower-casing makes "IMG.JPG" count as an image; any other extension is still
				// listed but sets no flag.
				String n = f.getName().toLowerCase();
				if (n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png") || n.endsWith(".gif") || n.endsWith(".bmp"))
					s.hasImages = true;
				else if (n.endsWith(".mp3") || n.endsWith(".amr") || n.endsWith(".m4a") || n.endsWith(".wav") || n.endsWith(".3gp"))
					s.hasAudio = true;
			}
		return s;
	}

	/** What the server holds of the note, from the account's last record; missing without one. */
	public static NoteSyncInfo fromRecord(String bookPath, String noteId, SyncEntry entry, long serverVersion) {
		NoteSyncInfo s = new NoteSyncInfo();
		s.bookPath = bookPath;
		s.noteId = noteId;
		s.serverVersion = serverVersion;
		// A null entry and an entry with no records both give a missing note carrying only its
		// keys and serverVersion.
		SyncRecord r = entry != null ? entry.last() : null;
		if (r == null) {
			s.missing = true;
			return s;
		}
		s.modified = r.modified;
		s.contentVersion = r.contentVersion;
		s.paintVersion = r.paintVersion;
		// The array itself is shared with the record, not copied.
		s.tags = r.tags;
		return s;
	}

	static String hash(File f, byte[] tmp) throws IOException {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-512");
			InputStream in = new FileInputStream(f);
			try {
				int n;
				// The loop ends at end of stream, when read returns -1.
				while ((n = in.read(tmp)) > 0)
					md.update(tmp, 0, n);
			} finally {
				in.close();
			}
			// The result is the length, a dot, then 128 hex digits for the 64-byte digest; a
			// 3-byte file gives "3." followed by the digits.
			StringBuilder sb = new StringBuilder().append(f.length()).append('.');
			for (byte b : md.digest())
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			// SHA-512 being unavailable is turned into an IOException for the callers.
			throw new IOException(e);
		}
	}

	static void writeShort(OutputStream out, int v) throws IOException {
		// Two bytes, high first; higher bits of v are dropped.
		out.write(v >>> 8 & 0xff);
		out.write(v & 0xff);
	}

	static void writeLong(OutputStream out, long v) throws IOException {
		// Eight bytes, most significant first.
		for (int i = 56; i >= 0; i -= 8)
			out.write((int) (v >>> i) & 0xff);
	}

	static void writeString(OutputStream out, String s) throws IOException {
		if (s == null) {
			// Null is written as the four bytes 0xff, a length no real string has.
			writeLong32(out, -1);
			return;
		}
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		writeLong32(out, b.length);
		out.write(b);
	}

	static void writeLong32(OutputStream out, int v) throws IOException {
		out.write(v >>> 24 & 0xff);
		out.write(v >>> 16 & 0xff);
		out.write(v >>> 8 & 0xff);
		out.write(v & 0xff);
	}
}
