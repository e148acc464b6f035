/*
 * Turns bytes into text: Base64 on one line, optionally URL-safe, or lowercase hex with two digits
 * per byte.
 */
package com.selrara.fiinote.widgets;

import android.util.Base64;

/**
 * Base64 (on one line) and hex text of bytes.
 */
public final class Base64Encoder {
	private Base64Encoder() {
	}

	public static String encode(byte[] data, boolean urlSafe) {
		return Base64.encodeToString(data, Base64.NO_WRAP | (urlSafe ? Base64.URL_SAFE : 0));
	}

	public static String toHex(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			// The high nibble comes first. The & 0xf drops sign extension, so byte -1 gives "ff".
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}
}
