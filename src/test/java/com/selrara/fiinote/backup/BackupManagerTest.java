/*
 * Each test sets up storage under a bare activity and writes pages as the editor saves them. It
 * then runs backup or restore; both finish later on the main looper. waitFor idles the looper and
 * sleeps until a condition holds, then asserts it, so a timeout fails the test. The tests check
 * four things: a restore replaces the notes with the zip's content, restoreLast swaps back the
 * notes a restore replaced, an undo that cannot zip the current notes leaves its copy for a later
 * try, and a zip that is not a backup is refused with an error toast and the notes left as they
 * were.
 */
package com.selrara.fiinote.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import com.selrara.fiinote.R;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteEntry;
import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.StoragePaths;
import com.selrara.fiinote.widgets.ViewUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

// Backup to a zip and restore from it, as the settings' export (request 20) and restore (19) results run them.
@RunWith(RobolectricTestRunner.class)
public class BackupManagerTest {
	Activity activity;

	@Before
	public void start() {
		// Storage is reported mounted before NoteStorage.init runs.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppSettings.init();
		StoragePaths.storageMode = -1;
		// Any result of zero or below passes; a positive result fails the setup.
		assertTrue(NoteStorage.init(activity, true) <= 0);
	}

	/**
	 * The wait is at most 2400 × 50 ms = 120 s, and the final assert turns a timeout into a
	 * failure.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 2400 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(done.getAsBoolean());
	}

	static String textOf(String id) {
		NoteEntry ne = NoteStorage.notesStore().find(id);
		// textOf returns null both when the entry is missing and when the page cannot be loaded,
		// which is how the tests see that a page is gone.
		NoteItem page = ne == null ? null : NoteItem.load(ne, 0, false, false);
		return page == null ? null : page.text.toString();
	}

	@Test
	public void backupWipeRestoreBringsNotesBack() throws Exception {
		NoteEntry ne = NoteStorage.notesStore().createNote(activity, NoteStorage.FOLDER_ALL, null, 0);
		NoteItem page = new NoteItem(ne.folder, ne.id, null, null);
		page.text.append("kept in the backup");
		// The page is marked changed before save, as the editor does after typing.
		page.changed = true;
		assertTrue(page.save(activity, true, true, true));

		File dir = new File(activity.getCacheDir(), "backups");
		BackupManager.backup(activity, dir.getPath(), 1);
		// The wait needs both the single zip on disk and a dialog other than the progress dialog,
		// which appears only after the zipping ends.
		waitFor(() -> dir.list() != null && dir.list().length == 1 && ShadowDialog.getLatestDialog() != null
				&& !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog)); // the save-as prompt follows the zipping
		// The backup folder holds only that one zip.
		File zip = dir.listFiles()[0];

		// wipe
		NoteStorage.close(false);
		ViewUtils.deleteRecursive(new File(StoragePaths.getNotesPath()));
		assertTrue(NoteStorage.init(activity, true) <= 0);
		assertNull(textOf(ne.id));
		// A page written after the wipe shows whether a restore merges with the current notes or
		// replaces them.
		NoteEntry later = NoteStorage.notesStore().createNote(activity, NoteStorage.FOLDER_ALL, null, 0);
		NoteItem laterPage = new NoteItem(later.folder, later.id, null, null);
		laterPage.text.append("written after the wipe");
		laterPage.changed = true;
		assertTrue(laterPage.save(activity, true, true, true));

		BackupManager.restoreFile(activity, zip.getPath());
		waitFor(() -> NoteStorage.notesStore() != null && textOf(ne.id) != null);
		assertEquals("kept in the backup", textOf(ne.id));

		// The page written after the wipe is gone, so the restore replaced the notes rather than
		// merging them.
		assertNull(textOf(later.id));

		// the settings' undo of the last restore brings back the notes it replaced
		BackupManager.restoreLast(activity);
		waitFor(() -> NoteStorage.notesStore() != null && textOf(later.id) != null);
		assertEquals("written after the wipe", textOf(later.id));
		// The undo removes the restored page again: it swaps the two sets of notes back.
		assertNull(textOf(ne.id));
	}

	@Test
	public void anUndoThatCannotZipTheNotesKeepsTheUndoCopy() throws Exception {
		NoteEntry ne = NoteStorage.notesStore().createNote(activity, NoteStorage.FOLDER_ALL, null, 0);
		NoteItem page = new NoteItem(ne.folder, ne.id, null, null);
		page.changed = true;
		assertTrue(page.save(activity, true, true, true));
		File dir = new File(activity.getCacheDir(), "backups");
		BackupManager.backup(activity, dir.getPath(), 1);
		waitFor(() -> dir.list() != null && dir.list().length == 1 && ShadowDialog.getLatestDialog() != null
				&& !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
		NoteEntry later = NoteStorage.notesStore().createNote(activity, NoteStorage.FOLDER_ALL, null, 0);
		NoteItem laterPage = new NoteItem(later.folder, later.id, null, null);
		laterPage.text.append("written after the backup");
		laterPage.changed = true;
		assertTrue(laterPage.save(activity, true, true, true));
		BackupManager.restoreFile(activity, dir.listFiles()[0].getPath());
		// The wait ends when the page made after the backup is gone, which means the restore has
		// been applied.
		waitFor(() -> NoteStorage.notesStore() != null && textOf(later.id) == null);

		// a notes file that cannot be read makes zipping the notes fail, as a full storage does
		File unreadable = new File(StoragePaths.getNotesPath(), "gone.tmp");
		// A symbolic link to a file that does not exist cannot be read, so zipping the notes
		// folder fails on it.
		Files.createSymbolicLink(unreadable.toPath(), new File(activity.getCacheDir(), "missing").toPath());
		// Earlier toasts are cleared, so the wait only sees the toast from this undo.
		ShadowToast.reset();
		BackupManager.restoreLast(activity);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(activity.getString(R.string.prompt_restore_err), ShadowToast.getTextOfLatestToast());

		// once the notes can be zipped again, the undo still brings back the replaced notes
		unreadable.delete();
		BackupManager.restoreLast(activity);
		waitFor(() -> NoteStorage.notesStore() != null && textOf(later.id) != null);
		assertEquals("written after the backup", textOf(later.id));
	}

	@Test
	public void zipThatIsNotABackupIsRefused() throws Exception {
		NoteEntry ne = NoteStorage.notesStore().createNote(activity, NoteStorage.FOLDER_ALL, null, 0);
		NoteItem page = new NoteItem(ne.folder, ne.id, null, null);
		page.text.append("still here");
		page.changed = true;
		assertTrue(page.save(activity, true, true, true));

		File other = new File(activity.getCacheDir(), "photos.zip");
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(other))) {
			// The entry's path is outside the layout of a backup zip.
			z.putNextEntry(new ZipEntry("holiday/photo.jpg"));
			z.write(new byte[] { 1, 2, 3 });
		}
		ShadowToast.reset();
		BackupManager.restoreFile(activity, other.getPath());
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(activity.getString(R.string.prompt_restore_err), ShadowToast.getTextOfLatestToast());
		assertEquals("still here", textOf(ne.id));
		// Nothing from the refused zip is extracted into the storage folder.
		assertTrue(!new File(StoragePaths.getStoragePath(), "holiday").exists());

		// a file that is no zip at all
		File junk = new File(activity.getCacheDir(), "junk.zip");
		try (FileOutputStream o = new FileOutputStream(junk)) {
			o.write("not a zip".getBytes());
		}
		ShadowToast.reset();
		BackupManager.restoreFile(activity, junk.getPath());
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// For the file that is not a zip at all, only some toast and the untouched page are
		// checked, not the toast's text.
		assertEquals("still here", textOf(ne.id));
	}
}
