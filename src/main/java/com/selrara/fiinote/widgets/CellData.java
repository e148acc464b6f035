package com.selrara.fiinote.widgets;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The tags of a calc line: a growing array of strings, stored as a short count and the strings.
 */
public final class CellData {
	public String[] items = new String[4];
	public int count;

	public final void add(String s) {
		if (count == items.length) {
			String[] a = new String[count * 2];
			System.arraycopy(items, 0, a, 0, count);
			items = a;
		}
		items[count++] = s;
	}

	public final void read(InputStream is, byte[] buf) throws IOException {
		count = 0;
		int n = ViewUtils.readShort(is, buf);
		for (int i = 0; i < n; i++) add(ViewUtils.readString(is, buf));
	}

	public final void write(OutputStream os, byte[] buf) throws IOException {
		ViewUtils.writeShort(os, (short) count, buf);
		for (int i = 0; i < count; i++) ViewUtils.writeString(os, items[i], buf);
	}
}
