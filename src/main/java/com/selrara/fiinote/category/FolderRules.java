package com.selrara.fiinote.category;

/**
 * Folder keys compare equal with or without the closing slash.
 */
public final class FolderRules {
	private FolderRules() {
	}

	public static boolean isSame(String a, String b) {
		if (a == null || b == null)
			return a == b;
		if (a.endsWith("/"))
			a = a.substring(0, a.length() - 1);
		if (b.endsWith("/"))
			b = b.substring(0, b.length() - 1);
		return a.equals(b);
	}
}
