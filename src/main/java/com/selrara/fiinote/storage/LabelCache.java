package com.selrara.fiinote.storage;

import android.content.Context;

import com.selrara.fiinote.R;

/**
 * The localized names of the stores and virtual folders, read once so lists can label entries
 * without a Context.
 */
public final class LabelCache {
	public static final LabelCache instance = new LabelCache();
	public String notes, archive, trash, all, unfiled;

	public final void load(Context c) {
		notes = c.getString(R.string.pub_db);
		archive = c.getString(R.string.archive_db);
		trash = c.getString(R.string.trashbox_db);
		all = c.getString(R.string.all);
		unfiled = c.getString(R.string.unfiled);
	}
}
