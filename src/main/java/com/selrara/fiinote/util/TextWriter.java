package com.selrara.fiinote.util;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes values as text, one a line; a string is its length on one line, then its characters
 * and a line break (length -1 for null). TextReader reads them back.
 */
public class TextWriter {
	final Writer out;

	public TextWriter(Writer out) {
		this.out = out;
	}

	public final void writeInt(int v) throws IOException {
		out.write(Integer.toString(v));
		out.write('\n');
	}

	public final void writeShort(int v) throws IOException {
		writeInt((short) v);
	}

	public final void writeLong(long v) throws IOException {
		out.write(Long.toString(v));
		out.write('\n');
	}

	public final void writeFloat(float v) throws IOException {
		out.write(Float.toString(v));
		out.write('\n');
	}

	public final void writeString(String s) throws IOException {
		if (s == null) {
			writeInt(-1);
			return;
		}
		writeInt(s.length());
		out.write(s);
		out.write('\n');
	}

	public final void close() throws IOException {
		out.close();
	}
}
