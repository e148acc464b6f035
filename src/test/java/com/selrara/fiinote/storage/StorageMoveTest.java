/*
 * Drives the storage-location move through its prompt dialog under Robolectric. It checks that a
 * saved note survives a move to shared storage and back, and that an aborted public move leaves
 * the note readable in private storage. Each test starts from an emptied shared root and a freshly
 * made private home. restart() closes and reopens the note store after every move, so the next
 * read comes from wherever the notes now live.
 */
package com.selrara.fiinote.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;

import com.selrara.fiinote.R;
import com.selrara.fiinote.widgets.ViewUtils;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

// Settings' storage location: the notes move from private to public storage and back, and still open.
@RunWith(RobolectricTestRunner.class)
public class StorageMoveTest {
	Activity activity;

	@Before
	public void start() {
		// Shared storage is reported as mounted before the external directory is set and the
		// activity is built.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// one shared storage, as on a device: StoragePaths.externalDir is kept from the JVM's first test
		StoragePaths.externalDir.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(StoragePaths.externalDir.toPath());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Files left in the shared root by earlier tests are removed. listFiles can return null,
		// which the loop condition allows for.
		File[] old = StoragePaths.externalDir.listFiles();
		for (int i = 0; old != null && i < old.length; ++i)
			ViewUtils.deleteRecursive(old[i]);
		StoragePaths.storageMode = -1;
		StoragePaths.getHomeDir(activity).mkdirs(); // a private home, as a fresh install without shared storage makes
		restart();
	}

	/**
	 * Closes the store, reloads settings, clears the storage mode back to -1 and reopens the
	 * store. The test fails if init returns a value above zero.
	 */
	void restart() {
		NoteStorage.close(true);
		AppSettings.init();
		StoragePaths.storageMode = -1;
		assertTrue(NoteStorage.init(activity, true) <= 0);
	}

	/**
	 * Opens the move prompt and taps its positive button. It then polls until a different dialog
	 * replaces the prompt, up to 1200 times at 50 ms, about a minute. That second dialog must be
	 * showing, the resolved mode must equal expectedMode, and the store is then reopened.
	 */
	void move(int expectedMode) throws InterruptedException {
		ViewUtils.promptMove(activity, true);
		// The prompt is posted to the main looper, so the looper is idled before the latest dialog
		// is fetched.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		for (int i = 0; i < 1200 && ShadowAlertDialog.getLatestAlertDialog() == ask; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
		// If the wait ends without a new dialog, the latest toast's text becomes the failure
		// message.
		assertTrue(String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), tip != ask && tip.isShowing());
		assertEquals(expectedMode, StoragePaths.resolveStorageMode(true));
		restart();
	}

	@Test
	public void notesMoveToPublicAndBack() throws Exception {
		// Mode 0 is the private home made in start(); move(1) goes to shared storage and move(0)
		// comes back.
		assertEquals(0, StoragePaths.resolveStorageMode(true));
		NoteEntry ne = NoteStorage.notesStore().createNote(activity, NoteStorage.FOLDER_ALL, null, 0);
		NoteItem page = new NoteItem(ne.folder, ne.id, null, null);
		page.text.append("travels along");
		page.changed = true;
		assertTrue(page.save(activity, true, true, true));

		move(1);
		assertTrue(new File(Environment.getExternalStorageDirectory(), "fiinote").isDirectory());
		assertEquals("travels along", NoteItem.load(NoteStorage.notesStore().find(ne.id), 0, false, false).text.toString());

		move(0);
		// Back in mode 0, the notes path must lie under the private home again.
		assertTrue(StoragePaths.getNotesPath().startsWith(StoragePaths.getHomeDir(activity).getPath()));
		assertEquals("travels along", NoteItem.load(NoteStorage.notesStore().find(ne.id), 0, false, false).text.toString());
	}

	@Test
	public void anAbortedMoveKeepsTheNotesInPrivateStorage() throws Exception {
		NoteEntry ne = NoteStorage.notesStore().createNote(activity, NoteStorage.FOLDER_ALL, null, 0);
		NoteItem page = new NoteItem(ne.folder, ne.id, null, null);
		page.text.append("stays home");
		page.changed = true;
		assertTrue(page.save(activity, true, true, true));

		// the user aborts once the copy has begun
		final int[] checks = { 0 };
		// The abort check returns false on its first two calls and true from the third on (checks
		// becomes 1, 2, then 3 > 2). The task therefore stops after copying has begun, and
		// doInBackground must return FALSE.
		assertEquals(Boolean.FALSE, new PublicMoveTask(StoragePaths.getHomeDir(activity), () -> ++checks[0] > 2, activity).doInBackground());
		// Reopening shows where the store now reads from, and the note must still load there.
		restart();
		assertEquals("stays home", NoteItem.load(NoteStorage.notesStore().find(ne.id), 0, false, false).text.toString());
	}
}
