package com.selrara.fiinote.storage.change;

import com.selrara.fiinote.storage.AppSettings;

/**
 * Marks a page as changed so that the next save writes it.
 */
public final class ChangeTracker {
	private static final ChangeTracker instance = new ChangeTracker();

	public static ChangeTracker getInstance() {
		return instance;
	}

	/** The open page is marked when it is the one named. */
	public final void markChanged(String id) {
		if (AppSettings.currentNote != null && id != null && id.equals(AppSettings.currentNote.id)) {
			AppSettings.currentNote.changed = true;
			AppSettings.currentNote.contentChanged = true;
		}
	}
}
