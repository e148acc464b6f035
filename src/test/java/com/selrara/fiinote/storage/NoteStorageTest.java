/*
 * Exercises saving, moving, locking and indexing pages on mounted shared storage under
 * Robolectric. Each test begins with the storage root emptied and the stores reopened through
 * restart. It ends by clearing the password, closing the stores and emptying the root again. Most
 * tests write through the calls the app makes, call restart, then load pages with NoteItem.load
 * and compare text, spans, strokes, folders and flags. Operations that run as background tasks
 * behind a progress dialog are followed by finishTask, which pumps the main looper until that
 * dialog closes.
 */
package com.selrara.fiinote.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.selrara.fiinote.category.FolderListener;
import com.selrara.fiinote.dlg.LockDialog;
import com.selrara.fiinote.dlg.LockSetupDialog;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.model.AttachmentItem;
import com.selrara.fiinote.model.BoxItem;
import com.selrara.fiinote.widgets.BaseNode;
import com.selrara.fiinote.widgets.ViewUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

// Notes on disk through NoteStorage, BookHandle and NoteItem, called as the editor, the browser and
// the menus call them; "restart" closes the stores and opens them again as a new process would.
@RunWith(RobolectricTestRunner.class)
public class NoteStorageTest {
	private Activity activity;
	/**
	 * Counts onFoldersChanged calls from the listener below. The move test expects 4 in total
	 * after the four calls it passes this listener to.
	 */
	private int folderChanges;
	private final FolderListener browser = new FolderListener() {
		@Override
		public void onFoldersChanged() {
			++folderChanges;
		}
	};

	@Before
	public void start() {
		// a device with its shared storage mounted
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Storage is wiped before the activity is built and the stores opened, so init finds no
		// pages from earlier tests.
		wipe();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		restart();
	}

	@After
	public void stop() {
		AppSettings.password = null;
		NoteStorage.close(true);
		AppSettings.init();
		wipe();
	}

	/** The storage root outlives a test (StoragePaths.externalDir is fixed at its first use): empty it. */
	private static void wipe() {
		// listFiles gives null when the directory is missing or unreadable; the loop guard then
		// deletes nothing.
		File[] old = StoragePaths.externalDir.listFiles();
		for (int i = 0; old != null && i < old.length; ++i)
			ViewUtils.deleteRecursive(old[i]);
	}

	/**
	 * Closes and reopens the stores as a new process would. A positive code from init fails the
	 * test, with the code in the message.
	 */
	private void restart() {
		NoteStorage.close(true);
		AppSettings.init();
		StoragePaths.storageMode = -1;
		int rc = NoteStorage.init(activity, true);
		assertTrue("init " + rc, rc <= 0);
	}

	/** A new page in the notes store saved with its text, as the editor makes and saves one. */
	private NoteItem newPage(String text) {
		// Created with FOLDER_ALL, the page lands in "##notes/##unfiled", as
		// newPagesGoWhereTheOpenFolderSays asserts.
		NoteEntry ne = NoteStorage.notesStore().createNote(activity, NoteStorage.FOLDER_ALL, null, 0);
		NoteItem page = new NoteItem(ne.folder, ne.id, null, null);
		page.text.append(text);
		page.changed = true;
		assertTrue(page.save(activity, true, true, true));
		return page;
	}

	private static String textOf(NoteEntry ne) {
		// Gives null when the page cannot be loaded, for example a page file cut short, so callers
		// can assert on a damaged page.
		NoteItem page = NoteItem.load(ne, 0, false, false);
		return page == null ? null : page.text.toString();
	}

	/** Lets the progress dialog's background task run and report on the UI thread. */
	private static void finishTask() {
		// Must be called after the task's dialog has been shown, because it watches the latest
		// dialog. It waits at most 120 seconds and fails if the dialog is still showing.
		Dialog d = ShadowDialog.getLatestDialog();
		long end = System.currentTimeMillis() + 120000;
		while (d.isShowing() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse("task still running", d.isShowing());
	}

	/**
	 * Walks the store's order list from head through next. The list puts the newest page first.
	 */
	private static String[] ids(BookHandle store) {
		ArrayList<String> out = new ArrayList<String>();
		for (BaseNode n = store.order.head; n != null; n = n.next)
			out.add(((NoteEntry) n).id);
		return out.toArray(new String[0]);
	}

	@Test
	public void aPageFileKeepsSpansStrokesAndAttachmentsAcrossARestart() throws Exception {
		NoteEntry ne = NoteStorage.notesStore().createNote(activity, NoteStorage.FOLDER_ALL, null, 0);
		NoteItem page = new NoteItem(ne.folder, ne.id, null, null);
		// A bare \n, a \r\n and a non-ASCII é test that line endings and encoding survive the file
		// unchanged.
		page.text.append("Shopping\nmilk\r\n2 \u00e9clairs");
		// Bold covers characters 0 to 8, the word "Shopping". Its end must still be 8 after
		// reading.
		page.text.setSpan(new StyleSpan(Typeface.BOLD), 0, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		BoxItem stroke = new BoxItem(0, 0xff2040c0, 3f);
		stroke.addPoint(10, 10, (short) 0);
		stroke.addPoint(60, 40, (short) 0);
		stroke.addPoint(120, 15, (short) 0);
		page.layer.addItem(stroke);
		new File(page.getAttachDir()).mkdirs();
		// The attachment file is written into the page's attachment directory before the item that
		// names it is saved.
		Files.write(new File(page.getAttachDir(), "photo.png").toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		page.layer.addItem(new AttachmentItem("photo.png", 10, 200, 100, 80));
		page.changed = true;
		AppSettings.currentNote = page;
		assertTrue(page.save(activity, true, true, true));

		restart();
		NoteEntry back = NoteStorage.notesStore().find(ne.id);
		assertNotNull(back);
		// The index entry flags the attachment without the page being opened.
		assertTrue(back.hasAttachment);
		NoteItem opened = NoteItem.load(back, 0, false, false);
		assertEquals("Shopping\nmilk\r\n2 \u00e9clairs", opened.text.toString());
		StyleSpan[] bold = opened.text.getSpans(0, opened.text.length(), StyleSpan.class);
		assertEquals(1, bold.length);
		assertEquals(Typeface.BOLD, bold[0].getStyle());
		assertEquals(8, opened.text.getSpanEnd(bold[0]));
		// Two items: the stroke and the attachment. Three points give pointCount 6, and points[4]
		// is the third point's x, 120.
		assertEquals(2, opened.layer.count);
		BoxItem line = (BoxItem) opened.layer.head;
		assertEquals(0xff2040c0, line.color);
		assertEquals(6, line.pointCount);
		assertEquals(120f, line.points[4], 0.01f);
		HashSet<String> files = new HashSet<String>();
		opened.collectAttachments(files, false, null, false);
		assertTrue(files.contains("photo.png"));
		assertTrue(new File(opened.getAttachDir(), "photo.png").exists());
	}

	@Test
	public void pagesMoveBetweenFoldersArchiveAndTrash() throws Exception {
		BookHandle notes = NoteStorage.notesStore();
		NoteEntry a = notes.find(newPage("alpha").id);
		NoteEntry b = notes.find(newPage("beta").id);
		NoteEntry c = notes.find(newPage("gamma").id);
		// Newest first: gamma, beta, alpha.
		assertArrayEquals(new String[] { c.id, b.id, a.id }, ids(notes));

		// new folder (NewFolderSubmit), then the editor's move menu (no folder list to tell)
		assertTrue(notes.createBook(activity, "##work", 0, null));
		// This overload runs as a task, so finishTask waits for it before the folder is checked.
		NoteStorage.moveNotes(activity, null, notes, a.folder, "##notes/##work", new String[] { a.id });
		finishTask();
		assertEquals("##notes/##work", notes.find(a.id).folder);

		// duplicate (editor menu): the copy follows the original
		NoteStorage.duplicateNotesAsync(activity, b.folder, new String[] { b.id });
		finishTask();
		assertEquals(4, notes.getCount());
		// The copy is placed directly after the original in the order list.
		NoteEntry copy = (NoteEntry) notes.find(b.id).next;
		assertEquals("beta", textOf(copy));

		// archive (browser), trash (browser menu), restore
		assertTrue(NoteStorage.moveNotes(activity, new String[] { c.id }, notes, NoteStorage.FOLDER_ARCHIVE));
		assertNull(notes.find(c.id));
		assertEquals("gamma", textOf(NoteStorage.archiveStore().find(c.id)));
		// The deleted page's directory under the notes folder is gone; its text is read from the
		// trash store.
		NoteStorage.deleteNotes(activity, browser, notes, new String[] { "beta" }, new String[] { b.id }, 0);
		finishTask();
		BookHandle trash = NoteStorage.trashStore();
		assertEquals("beta", textOf(trash.find(b.id)));
		assertFalse(new File(NoteItem.dirPath(NoteStorage.FOLDER_NOTES, b.id)).exists());
		NoteStorage.restoreNotes(activity, browser, trash, null, new String[] { b.id });
		finishTask();
		assertNull(trash.find(b.id));
		assertEquals("beta", textOf(notes.find(b.id)));

		// drag a page behind another (browser), remove the folder (its page goes to the trash), empty the trash
		NoteStorage.reorder(activity, notes, new String[] { b.id }, copy.id, true);
		assertArrayEquals(new String[] { copy.id, b.id, a.id }, ids(notes));
		// Removing the folder sends its one page, alpha, to the trash.
		NoteStorage.removeFolder(activity, browser, "##notes/##work");
		finishTask();
		assertNotNull(trash.find(a.id));
		NoteStorage.emptyTrash(activity, browser);
		// Emptying the trash first asks for confirmation; the positive button is pressed here.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle(); // the yes starts the task's progress dialog, which finishTask waits for
		finishTask();
		assertEquals(0, trash.getCount());
		assertFalse(new File(NoteItem.dirPath(NoteStorage.FOLDER_TRASH, a.id)).exists());
		assertEquals(4, folderChanges);

		restart();
		// After the restart only copy and beta remain in notes. The work folder is gone, gamma
		// stays archived and the trash is empty.
		assertArrayEquals(new String[] { copy.id, b.id }, ids(NoteStorage.notesStore()));
		assertNull(NoteStorage.notesStore().getFolder("##work"));
		assertNotNull(NoteStorage.archiveStore().find(c.id));
		assertEquals(0, NoteStorage.trashStore().getCount());
	}

	@Test
	public void aLockedNoteIsStoredEncryptedAndOpensOnlyWithItsPassword() throws Exception {
		NoteItem page = newPage("my secret plan");
		AppSettings.currentNote = page;
		new LockSetupDialog(activity, null, null, false).show();
		AlertDialog setup = ShadowAlertDialog.getLatestAlertDialog();
		// The setup dialog's first two children are password fields, and both get the same
		// password.
		LinearLayout box = (LinearLayout) shadowOf(setup).getView();
		((EditText) box.getChildAt(0)).setText("tulip7");
		((EditText) box.getChildAt(1)).setText("tulip7");
		setup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The saved file is read as UTF-8 and must not contain the plain word "secret".
		String onDisk = new String(Files.readAllBytes(new File(page.getFilePath()).toPath()), StandardCharsets.UTF_8);
		assertFalse(onDisk.contains("secret"));

		restart();
		NoteEntry ne = NoteStorage.notesStore().find(page.id);
		assertTrue(ne.locked);
		AppSettings.currentNote = NoteItem.load(ne, 0, false, false);
		assertTrue(AppSettings.currentNote.isLocked());
		// A locked page loads with empty text until it is unlocked. The wrong password keeps it
		// locked, and the right one restores the text.
		assertEquals("", AppSettings.currentNote.text.toString());
		unlockWith("tulip8");
		assertTrue(AppSettings.currentNote.isLocked());
		unlockWith("tulip7");
		assertEquals("my secret plan", AppSettings.currentNote.text.toString());
	}

	/**
	 * Opens the unlock dialog for the current note, types the password into editValue, presses OK
	 * and idles the looper so the result applies.
	 */
	private void unlockWith(String password) {
		new LockDialog(activity, null, null, false).open();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView().findViewById(com.selrara.fiinote.R.id.editValue)).setText(password);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aDamagedIndexIsRebuiltFromThePageFiles() throws Exception {
		NoteItem one = newPage("one");
		NoteItem two = newPage("two");
		// The notes store's index file, which each damaged copy below replaces.
		File idx = new File(StoragePaths.getNotesPath() + "notes/pages.idx");
		byte[] good = Files.readAllBytes(idx.toPath());
		byte[] newer = good.clone();
		newer[3] = 99;
		byte[] badLength = good.clone();
		badLength[8] = 0x7f;
		// Four damaged versions of the index: cut to 10 bytes, two single-byte changes to good
		// copies, and an empty file. After each restart, both pages must come back with their
		// text, so the index is rebuilt from the page files.
		for (byte[] damaged : new byte[][] { Arrays.copyOf(good, 10), newer, badLength, new byte[0] }) {
			Files.write(idx.toPath(), damaged);
			restart();
			BookHandle notes = NoteStorage.notesStore();
			assertEquals(2, notes.getCount());
			assertEquals("one", textOf(notes.find(one.id)));
			assertEquals("two", textOf(notes.find(two.id)));
		}
		// a page file cut short does not open (the editor shows it as a damaged page)
		RandomAccessFile f = new RandomAccessFile(one.getFilePath(), "rw");
		// The page file is cut to half its length, and load must then return null.
		f.setLength(f.length() / 2);
		f.close();
		assertNull(NoteItem.load(NoteStorage.notesStore().find(one.id), 0, false, false));
	}

	@Test
	public void changingOrRemovingALockNeedsTheOldPassword() throws Exception {
		NoteItem page = newPage("plan B");
		BookHandle notes = NoteStorage.notesStore();
		String[] id = { page.id };
		// Locks the page from no password to pw1, with "flower" as the last argument. The wrong
		// old password is refused and the lock stays.
		assertTrue(NoteStorage.encryptNotes(activity, notes, id, "", "pw1", "flower"));
		assertFalse(NoteStorage.encryptNotes(activity, notes, id, "wrong", "pw2", null));
		// copyNotes returns "flower" for a wrong password and leaves the page locked. It returns
		// null for pw1, after which the page is stored unlocked and unencrypted, as the restart
		// shows.
		assertEquals("flower", NoteStorage.copyNotes(activity, notes, id, "pw2"));
		assertTrue(notes.find(page.id).locked);
		assertTrue(NoteItem.load(notes.find(page.id), 0, false, false).isLocked());

		assertNull(NoteStorage.copyNotes(activity, notes, id, "pw1"));
		restart();
		NoteEntry ne = NoteStorage.notesStore().find(page.id);
		assertFalse(ne.locked);
		NoteItem open = NoteItem.load(ne, 0, false, false);
		assertFalse(open.encrypted);
		assertEquals("plan B", open.text.toString());
	}

	@Test
	public void newPagesGoWhereTheOpenFolderSays() {
		BookHandle notes = NoteStorage.notesStore();
		// FOLDER_ALL and a plain name both land in "##notes/##unfiled", and the plain name becomes
		// a tag. A "##" name becomes a folder under "##notes/".
		NoteEntry plain = notes.createNote(activity, NoteStorage.FOLDER_ALL, null, 0);
		NoteEntry trip = notes.createNote(activity, "trip", null, 0);
		NoteEntry work = notes.createNote(activity, "##work", null, 0);
		assertEquals("##notes/##unfiled", plain.folder);
		assertEquals("##notes/##unfiled", trip.folder);
		assertTrue(trip.tags.contains("trip"));
		assertEquals("##notes/##work", work.folder);

		restart();
		notes = NoteStorage.notesStore();
		assertEquals(3, notes.listPages(NoteStorage.FOLDER_ALL, 0, true).length);
		// The unfiled listing is newest first, so trip comes before plain, and the work page is
		// left out.
		assertArrayEquals(new String[] { trip.id, plain.id }, idsOf(notes.listPages(NoteStorage.FOLDER_UNFILED, 0, true)));
		assertArrayEquals(new String[] { trip.id }, idsOf(notes.listPages("trip", 0, true)));
		assertArrayEquals(new String[] { work.id }, idsOf(notes.listPages("##work", 0, true)));
		// No page lists under "$$trip;food". toTag turns "$$trip; food" into "#trip;#food", and
		// displayName strips the prefixes, giving "work".
		assertEquals(0, notes.listPages("$$trip;food", 0, true).length);
		assertEquals("#trip;#food", NoteStorage.toTag("$$trip; food"));
		assertEquals("work", NoteStorage.displayName(activity, "##notes/##work"));
	}

	@Test
	public void aPageKeepsItsStyleFlagsWhenOpenedAgain() {
		NoteItem page = newPage("own colours");
		// Sets style flag 1 on the page, which must still be set after saving and loading again.
		page.applyStyle(null, 0, page.style, 1);
		assertTrue(page.save(activity, true, true, true));
		assertTrue(NoteItem.load(NoteStorage.notesStore().find(page.id), 0, false, false).hasFlag(1));
	}

	private static String[] idsOf(NoteEntry[] list) {
		String[] out = new String[list.length];
		for (int i = 0; i < list.length; ++i)
			out[i] = list[i].id;
		return out;
	}

	@Test
	public void textTypedInTheEditorIsThereAfterARestart() throws Exception {
		ActivityController<FiiNote> first = startEditor();
		String id = AppSettings.currentNote.id;
		// The key code and flag come from the mode button, as the trailing comment says. Idling
		// applies the mode before text is inserted.
		first.get().handleKey(1, true); // keyboard mode, as the mode button sets it
		shadowOf(Looper.getMainLooper()).idle();
		first.get().editor.getText().insert(0, "Groceries: milk\n");
		// Nothing saves the page explicitly. The pause, stop and destroy steps alone must write it
		// for the checks after the restart to hold.
		first.pause().stop().destroy();

		restart();
		// With no note in memory, the editor must open the page recorded in stored settings, so
		// the id is expected to match.
		AppSettings.currentNote = null;
		FiiNote again = startEditor().get();
		assertEquals(id, AppSettings.currentNote.id);
		// The text is checked both on disk and in the new editor, and each message shows the
		// actual text on failure.
		assertTrue(textOf(NoteStorage.notesStore().find(id)), textOf(NoteStorage.notesStore().find(id)).startsWith("Groceries: milk\n"));
		assertTrue(again.editor.getText().toString(), again.editor.getText().toString().startsWith("Groceries: milk\n"));
	}

	/** The editor from the launcher, once its page shows (a few seconds at most). */
	private static ActivityController<FiiNote> startEditor() throws InterruptedException {
		ActivityController<FiiNote> c = Robolectric.buildActivity(FiiNote.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		// Polls up to 2400 times with 50 ms sleeps until the current note has an id and is loaded.
		// A timeout does not fail here.
		for (int i = 0; i < 2400 && !(AppSettings.currentNote != null && AppSettings.currentNote.id != null && AppSettings.currentNote.isLoaded()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		// Any error the editor recorded is printed so that a later failed assertion can be traced.
		if (c.get().error != null) c.get().error.printStackTrace(System.out);
		assertEquals(0, c.get().lineSpacing);
		return c;
	}
}

