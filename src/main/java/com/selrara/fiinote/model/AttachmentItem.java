package com.selrara.fiinote.model;

import com.selrara.fiinote.util.TextReader;
import com.selrara.fiinote.util.TextWriter;

import java.io.File;
import java.io.IOException;

/**
 * A file placed on the page (type 9): an image drawn at its size, or a media or other file
 * shown as an icon. key is the file reference, "name" for a file in the note's attach folder or
 * a full path.
 */
public final class AttachmentItem extends NoteItem {
	public String key;
	public float left, top;
	public int width, height;
	/** Recorded samples of a voice attachment, drawn as a wave. */
	public short[] data;
	public int size;
	public int blockCount;

	public AttachmentItem() {
		super(9);
	}

	public AttachmentItem(final String key, final float left, final float top, final int width, final int height) {
		this();
		this.key = key;
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
		updateBounds();
	}

	/** A file shown at a size on the page (not a bare reference). */
	public final boolean hasData() {
		return key != null && width != 0 && height != 0;
	}

	/** Audio and video files play when opened. */
	public final boolean isPlayable() {
		final String n = key == null ? "" : toFileName(key).toLowerCase();
		return n.endsWith(".mp3") || n.endsWith(".amr") || n.endsWith(".m4a") || n.endsWith(".wav") || n.endsWith(".3gp")
				|| n.endsWith(".mp4") || n.endsWith(".ogg") || n.endsWith(".aac");
	}

	/** The file name part of a key (a key may carry a "?" query after the name). */
	public static String toFileName(final String key) {
		final int q = key.indexOf('?');
		return q == -1 ? key : key.substring(0, q);
	}

	/** The key without its query, as used to find other references to the same file. */
	public static String keyOf(final String key) {
		final String name = toFileName(key);
		final int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		return slash == -1 ? name : name.substring(slash + 1);
	}

	/** A path as stored ("file://" urls included) turned into a plain file path. */
	public static String resolvePath(final String path) {
		if (path == null)
			return null;
		return path.startsWith("file://") ? path.substring(7) : path;
	}

	/** The attachment's file: a bare name lies in the note's attach folder. */
	public final File resolveFile(final com.selrara.fiinote.storage.NoteItem note) {
		final String name = resolvePath(toFileName(key));
		return name.indexOf('/') != -1 || note == null ? new File(name) : new File(note.getAttachDir(), name);
	}

	/** The file name's extension with its dot (".jpg"), or "". */
	public final String getExtension() {
		final String name = key == null ? "" : toFileName(key);
		final int dot = name.lastIndexOf('.');
		return dot == -1 || dot < name.lastIndexOf('/') ? "" : name.substring(dot);
	}

	/** The name shown for an attachment file: the file name without its folders. */
	public static String displayName(final String path) {
		if (path == null)
			return "";
		return new File(toFileName(path)).getName();
	}

	@Override
	public final void updateBounds() {
		bounds.set(left, top, left + width, top + height);
	}

	@Override
	public final void moveBy(final float dx, final float dy) {
		left += dx;
		top += dy;
		updateBounds();
	}

	@Override
	public final void transform(final float scale, final float rotate, final float dx, final float dy, final float px, final float py,
			final android.graphics.Matrix work) {
		// Pictures keep upright: only their place and size follow.
		left = px + (left - px) * scale + dx;
		top = py + (top - py) * scale + dy;
		width = Math.max(1, (int) (width * scale + 0.5f));
		height = Math.max(1, (int) (height * scale + 0.5f));
		updateBounds();
	}

	@Override
	final void copyFrom(final NoteItem o) {
		final AttachmentItem a = (AttachmentItem) o;
		key = a.key;
		left = a.left;
		top = a.top;
		width = a.width;
		height = a.height;
		data = a.data;
		size = a.size;
		blockCount = a.blockCount;
		linked = a.linked;
		selected = a.selected;
		clipRect = a.clipRect;
		updateBounds();
	}

	@Override
	public final NoteItem copy() {
		final AttachmentItem c = new AttachmentItem(key, left, top, width, height);
		c.data = data;
		c.size = size;
		c.blockCount = blockCount;
		c.linked = linked;
		return c;
	}

	@Override
	public final void write(final TextWriter w, final float[] m) throws IOException {
		w.writeString(key);
		w.writeFloat(left);
		w.writeFloat(top);
		w.writeInt(width);
		w.writeInt(height);
		w.writeShort(linked ? 1 : 0);
		w.writeInt(blockCount);
		w.writeInt(data != null ? size : 0);
		for (int i = 0; data != null && i < size; i++)
			w.writeShort(data[i]);
	}

	@Override
	final void readBody(final int version, final TextReader r, final float[] m) throws IOException {
		key = r.readString();
		left = r.readFloat();
		top = r.readFloat();
		width = r.readInt();
		height = r.readInt();
		linked = r.readShort() != 0;
		blockCount = r.readInt();
		size = r.readInt();
		data = size == 0 ? null : new short[size];
		for (int i = 0; i < size; i++)
			data[i] = (short) r.readShort();
	}
}
