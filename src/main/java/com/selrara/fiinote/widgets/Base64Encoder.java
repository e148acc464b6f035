package com.selrara.fiinote.widgets;

import android.util.Base64;

/**
 * Base64 (standard alphabet) and hex text of bytes.
 */
public final class Base64Encoder {
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private Base64Encoder() {
	}

	public static String encode(byte[] data) {
		return encode(data, false);
	}

	// lineBreaks wraps the text every 76 characters
	public static String encode(byte[] data, boolean lineBreaks) {
		if (data == null)
			return null;
		return Base64.encodeToString(data, lineBreaks ? Base64.DEFAULT : Base64.NO_WRAP);
	}

	public static String toHex(byte[] data) {
		char[] out = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			out[i * 2] = HEX[data[i] >> 4 & 0xf];
			out[i * 2 + 1] = HEX[data[i] & 0xf];
		}
		return new String(out);
	}
}
