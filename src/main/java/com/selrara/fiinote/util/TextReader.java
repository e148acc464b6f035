/*
 * Parses a stream that holds one value per line. A number is one trimmed line, parsed to the type
 * asked for. A string is a length line, then exactly that many raw characters, then a line break.
 * Nothing in the stream marks a type, so reads must follow the order the writer used. A bad number
 * becomes an IOException and a missing line an EOFException.
 */
package com.selrara.fiinote.util;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;

/**
 * Reads the values a TextWriter wrote, in the same order.
 */
public class TextReader {
	final BufferedReader in;

	public TextReader(BufferedReader in) {
		this.in = in;
	}

	final String line() throws IOException {
		String s = in.readLine();
		if (s == null) throw new EOFException();
		return s.trim();
	}

	public final int readInt() throws IOException {
		try {
			return Integer.parseInt(line());
		} catch (NumberFormatException e) {
			throw new IOException(e);
		}
	}

	public final short readShort() throws IOException {
		// Narrowed by a cast, so values outside the short range wrap.
		return (short) readInt();
	}

	public final long readLong() throws IOException {
		try {
			return Long.parseLong(line());
		} catch (NumberFormatException e) {
			throw new IOException(e);
		}
	}

	public final float readFloat() throws IOException {
		try {
			return Float.parseFloat(line());
		} catch (NumberFormatException e) {
			throw new IOException(e);
		}
	}

	public final String readString() throws IOException {
		int n = readInt();
		if (n < 0) return null;
		char[] c = new char[n];
		int done = 0;
		while (done < n) {
			int r = in.read(c, done, n - done);
			if (r < 0) throw new EOFException();
			done += r;
		}
		// Skips the line break written after the characters. Characters are read untrimmed, so
		// spaces and line breaks inside the string survive.
		in.readLine();
		return new String(c);
	}

	public final void close() throws IOException {
		in.close();
	}
}
