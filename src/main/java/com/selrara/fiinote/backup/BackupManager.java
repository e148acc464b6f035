package com.selrara.fiinote.backup;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.dlg.BackgroundTask;
import com.selrara.fiinote.dlg.ProgressDialog;
import com.selrara.fiinote.storage.ArchiveUtil;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.StoragePaths;
import com.selrara.fiinote.storage.backup.restore.RestoreState;
import com.selrara.fiinote.widgets.ViewUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Backups are zips of the storage root's folders (fiinote/ and, for a full backup,
 * fiinote_3rdparty/). A restore first zips the current notes to temp/restore/last.zip, so it can
 * be undone once, then unpacks the backup over the root and opens the stores again.
 */
public final class BackupManager implements BackgroundTask {
	final Context context;
	final InputStream stream;
	final String path;
	final boolean keepUndo;
	final boolean undo;

	private BackupManager(Context context, InputStream stream, String path, boolean keepUndo, boolean undo) {
		this.context = context;
		this.stream = stream;
		this.path = path;
		this.keepUndo = keepUndo;
		this.undo = undo;
	}

	/**
	 * Zips the data into dir as fiinote_<date>.zip: kind 1 the notes, 2 and 3 also the
	 * third-party resources (templates, fonts, emoticons).
	 */
	public static void backup(Activity activity, String dir, int kind) {
		File notes = new File(StoragePaths.getNotesPath());
		File[] files = kind <= 1 ? new File[] { notes } : new File[] { notes, new File(StoragePaths.getThirdPartyPath()) };
		new File(dir).mkdirs();
		String name = "fiinote_" + DateFormat.format("yyyyMMdd_HHmm", System.currentTimeMillis()) + ".zip";
		ArchiveUtil.showBackupProgress(activity, files, new File(dir, name).getPath(), R.string.backuped_to_, null);
	}

	/** Restores a backup zip; the notes it replaces can be had back with restoreLast. */
	public static void restoreFile(Context c, String path) {
		run(c, new BackupManager(c, null, path, true, false));
	}

	/** Unpacks a zip stream (such as the welcome notes of a first start) over the root. */
	public static void restoreStream(Context c, InputStream stream, boolean firstRun) {
		run(c, new BackupManager(c, stream, null, !firstRun, false));
	}

	/** Undoes the last restore. */
	public static void restoreLast(Context c) {
		if (!RestoreState.canUndo()) {
			Toast.makeText(c, R.string.prompt_restore_err, Toast.LENGTH_LONG).show();
			return;
		}
		run(c, new BackupManager(c, null, RestoreState.undoFile().getPath(), false, true));
	}

	private static void run(Context c, BackupManager job) {
		new ProgressDialog<Boolean>(c, R.string.prompt_processing, -1, job).show();
	}

	@Override
	public final Object doInBackground() {
		File undoFile = RestoreState.undoFile();
		File taken = null;
		InputStream in = stream;
		try {
			if (undo) {
				// the undo copy is read from a moved file, so a new undo copy can be made below
				taken = new File(undoFile.getPath() + ".old");
				taken.delete();
				if (!undoFile.renameTo(taken))
					return false;
				in = new FileInputStream(taken);
			} else if (in == null) {
				if (!isBackup(path))
					return false;
				in = new FileInputStream(path);
			}
			File notes = new File(StoragePaths.getNotesPath());
			synchronized (NoteStorage.lock) {
				if (keepUndo || undo) {
					undoFile.getParentFile().mkdirs();
					if (notes.exists() && !ArchiveUtil.zipFiles(new File[] { notes }, undoFile.getPath(), null, null)) {
						if (undo) {
							// put the moved undo copy back so it is not lost
							undoFile.delete();
							taken.renameTo(undoFile);
							taken = null;
						}
						return false;
					}
				}
				ViewUtils.deleteRecursive(notes);
				if (ArchiveUtil.unzip(in, StoragePaths.getStoragePath(), null, null, null) == null)
					return false;
			}
			if (!undo)
				RestoreState.justRestored = keepUndo;
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (taken != null)
				taken.delete();
		}
	}

	/** A backup holds the notes folder (fiinote/...); any other zip, or a file that is no zip, is refused. */
	static boolean isBackup(String path) {
		try (ZipFile zip = new ZipFile(path)) {
			for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();)
				if (e.nextElement().getName().startsWith("fiinote/"))
					return true;
		} catch (IOException e) {
		}
		return false;
	}

	@Override
	public final void onPostExecute(Object result) {
		// The stores are opened again here, on the main thread, whether or not the unpacking worked.
		NoteStorage.close(false);
		int rc = NoteStorage.init(context, false);
		if (!Boolean.TRUE.equals(result) || rc < -1 || rc > 0) {
			Toast.makeText(context, R.string.prompt_restore_err, Toast.LENGTH_LONG).show();
			return;
		}
		if (context instanceof Activity)
			((Activity) context).recreate();
	}
}
