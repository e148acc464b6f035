package com.selrara.fiinote.editor.core;

/**
 * Finds the first line of a page text that holds more than blanks (the line the title comes from).
 */
public final class LineFinder {

	/**
	 * Start of the first line with a visible character, or -1 when every line is blank. Object
	 * marks (pictures in the text) count as blank.
	 */
	public static int findFirstLine(CharSequence text) {
		int lineStart = 0;
		for (int i = 0, n = text.length(); i < n; i++) {
			char c = text.charAt(i);
			if (c == '\n') {
				lineStart = i + 1;
			} else if (!Character.isWhitespace(c) && c != '\uFFFC') {
				return lineStart;
			}
		}
		return -1;
	}
}
