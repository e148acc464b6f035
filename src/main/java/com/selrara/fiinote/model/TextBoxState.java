/*
 * Holds one page frame's rectangle, note text and visibility, and saves it as a record. write puts
 * the type short first, but read expects NoteItem.read to have already consumed that short before
 * calling it.
 */
package com.selrara.fiinote.model;

import android.graphics.RectF;

import com.selrara.fiinote.util.TextReader;
import com.selrara.fiinote.util.TextWriter;

import java.io.IOException;

/** A frame (text box region) on the page with its note text; stored as a type 50 record. */
public final class TextBoxState {
	public static final int TYPE = 50;
	public RectF bounds = new RectF();
	public String text;
	public boolean visible = true;

	/**
	 * The copy gets its own RectF, so moving one frame leaves the other's bounds alone; the
	 * immutable text string is shared.
	 */
	public final TextBoxState copy() {
		final TextBoxState c = new TextBoxState();
		c.bounds = new RectF(bounds);
		c.text = text;
		c.visible = visible;
		return c;
	}

	final void write(final TextWriter w) throws IOException {
		w.writeShort(TYPE);
		w.writeFloat(bounds.left);
		w.writeFloat(bounds.top);
		w.writeFloat(bounds.right);
		w.writeFloat(bounds.bottom);
		w.writeString(text);
		w.writeShort(visible ? 1 : 0);
	}

	final void read(final TextReader r) throws IOException {
		bounds.set(r.readFloat(), r.readFloat(), r.readFloat(), r.readFloat());
		text = r.readString();
		visible = r.readShort() != 0;
	}
}
