package com.selrara.fiinote.storage.backup.restore;

import com.selrara.fiinote.storage.StoragePaths;

import java.io.File;

/**
 * What the last restore left: set right after a restore, and the copy of the notes it replaced.
 */
public final class RestoreState {
	public static boolean justRestored;

	/** The notes as they were before the last restore, zipped. */
	public static File undoFile() {
		return new File(StoragePaths.getTempDir(), "restore/last.zip");
	}

	public static boolean canUndo() {
		return undoFile().exists();
	}
}
