package com.selrara.fiinote.category;

/**
 * Told when a folder was made, moved or removed, so its list can be read again.
 */
public interface FolderListener {
	void onFoldersChanged();
}
