package com.selrara.fiinote.data;

import com.selrara.fiinote.storage.NoteItem;

import java.io.File;

/** Finds the files a page keeps beside it. */
public final class NoteFiles {

	/** The attachment file of that name of the page, or null when it is not there. */
	public static File findFile(final String folder, final String pageId, final String name) {
		if (name == null)
			return null;
		final File f = name.indexOf('/') != -1 ? new File(name) : new File(NoteItem.dirPath(folder, pageId) + "attach/" + name);
		return f.isFile() ? f : null;
	}
}
