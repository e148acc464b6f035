package com.selrara.fiinote.storage;

import java.util.Arrays;

/**
 * The saved revisions of a page: the files in histories/<id>/ of the work folder, oldest first.
 */
public final class PageUtil {
	public static String[] listRevisions(String id) {
		String[] names = id == null ? null : new java.io.File(StoragePaths.getTempPath() + "histories/" + id).list();
		if (names == null)
			return new String[0];
		Arrays.sort(names);
		return names;
	}
}
