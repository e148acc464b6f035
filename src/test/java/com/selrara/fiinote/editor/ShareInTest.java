/*
 * Drives the ShareIn activity under Robolectric with the intents another app would send, and
 * checks the note storage afterwards. startedOnce opens the storage and records the ids of the
 * pages already there. shareAndPickNewPage and insertSharedText play the share, choose item 0
 * ("new page") or item 1 ("Insert") in ShareIn's dialog, and run any browser pick it starts. The
 * set of ids is passed from call to call and grows each time, so each share's page is found by
 * comparing against it. Work that finishes later is waited for with loops that idle the main
 * looper and sleep 50 ms, up to 2400 times, which is about two minutes.
 */
package com.selrara.fiinote.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.selrara.fiinote.R;

import com.selrara.fiinote.browser.BrowserActivity;
import com.selrara.fiinote.storage.ArchiveUtil;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteEntry;
import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.StoragePaths;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

// Another app shares text, a picture, then two pictures at once; "new page" in ShareIn's dialog makes a page holding each share.
// LEGACY graphics: NATIVE BitmapFactory.decodeFile needs --add-opens java.base/java.io on Java 17 (pom argLine)
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ShareInTest {
	@Before
	public void mountStorage() {
		// Runs before every test, so the shadowed external storage already reads as mounted when a
		// test first calls NoteStorage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Returns the page made by this share: the one entry whose id is not yet in before. If more
	 * than one entry is new, the loop keeps the last one in collectAll's order. That id is then
	 * added to before, so a later call given the same set finds only its own page.
	 */
	static NoteItem shareAndPickNewPage(Intent send, HashSet<String> before) {
		ShareIn a = Robolectric.buildActivity(ShareIn.class, send).setup().get();
		// Runs what was posted to the main looper during setup, so the dialog exists before it is
		// looked up.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(d);
		shadowOf(d).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		// Choosing "new page" must also close ShareIn.
		assertTrue(a.isFinishing());
		ArrayList<NoteEntry> all = new ArrayList<NoteEntry>();
		NoteStorage.notesStore().collectAll(all);
		NoteEntry made = null;
		for (NoteEntry ne : all)
			if (!before.contains(ne.id))
				made = ne;
		assertNotNull(made);
		before.add(made.id);
		return NoteItem.load(made, 0, false, false);
	}

	/** The app has been started once (FiiNote's first start makes the storage root); the ids of its pages. */
	static HashSet<String> startedOnce() {
		// Storage is opened from a plain Activity, and init must return zero or less. Every id
		// found afterwards is recorded as already present before any share.
		assertTrue(NoteStorage.init(Robolectric.buildActivity(Activity.class).setup().get(), true) <= 0);
		HashSet<String> ids = new HashSet<String>();
		ArrayList<NoteEntry> all = new ArrayList<NoteEntry>();
		NoteStorage.notesStore().collectAll(all);
		for (NoteEntry ne : all)
			ids.add(ne.id);
		return ids;
	}

	@Test
	public void sharedTextAndImageBecomeNewPages() throws Exception {
		// The same set serves both shares, so the image share cannot pick up the text share's
		// page.
		HashSet<String> ids = startedOnce();

		Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared words");
		NoteItem page = shareAndPickNewPage(text, ids);
		// Passing the page text as the message shows it if the check fails. contains lets the page
		// hold more than the shared words.
		assertTrue(page.text.toString(), page.text.toString().contains("shared words"));

		File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pic.png");
		try (FileOutputStream o = new FileOutputStream(png)) {
			// A real 40 by 30 PNG, so the share carries a picture that can be decoded. This relies
			// on the LEGACY graphics mode noted above the class.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		Intent image = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(png));
		page = shareAndPickNewPage(image, ids);
		// One item on the page's layer for the single image, and the file is copied into the
		// page's attachment folder under its own name.
		assertEquals(1, page.layer.count);
		assertTrue(new File(page.getAttachDir(), "pic.png").isFile());
	}

	@Test
	public void sharedFileSubjectTitlesItsNewPage() throws Exception {
		HashSet<String> ids = startedOnce();
		File pdf = new File(RuntimeEnvironment.getApplication().getCacheDir(), "q3.pdf");
		try (FileOutputStream o = new FileOutputStream(pdf)) {
			o.write("%PDF-1.4\n".getBytes());
		}
		// The stream is a small file that only starts like a PDF. The check is that the
		// EXTRA_SUBJECT text becomes the page title.
		Intent send = new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pdf)).putExtra(Intent.EXTRA_SUBJECT, "Quarterly report");
		NoteItem page = shareAndPickNewPage(send, ids);
		assertTrue(new File(page.getAttachDir(), "q3.pdf").isFile());
		assertEquals("Quarterly report", page.getTitle());
	}

	@Test
	public void twoSharedImagesBothLandOnTheNewPage() throws Exception {
		HashSet<String> ids = startedOnce();
		ArrayList<Uri> images = new ArrayList<Uri>();
		for (String name : new String[] { "one.png", "two.png" }) {
			File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
			try (FileOutputStream o = new FileOutputStream(png)) {
				Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
			}
			images.add(Uri.fromFile(png));
		}
		// ACTION_SEND_MULTIPLE carries both URIs as a parcelable list under EXTRA_STREAM, so the
		// page should get two layer items and both files.
		Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png").putParcelableArrayListExtra(Intent.EXTRA_STREAM, images);
		NoteItem page = shareAndPickNewPage(send, ids);
		assertEquals(2, page.layer.count);
		assertTrue(new File(page.getAttachDir(), "one.png").isFile() && new File(page.getAttachDir(), "two.png").isFile());
	}

	@Test
	public void sharedPagePackageIsViewedThenImportedWithItsTitle() throws Exception {
		ShareInTest.startedOnce();
		Activity app = Robolectric.buildActivity(Activity.class).setup().get();
		NoteEntry ne = NoteStorage.notesStore().createNote(app, NoteStorage.FOLDER_ALL, null, 0);
		NoteItem page = new NoteItem(ne.folder, ne.id, null, null);
		page.text.append("Packed words\nmore");
		// changed is set before save, and the test requires save to return true.
		page.changed = true;
		assertTrue(page.save(app, true, true, true));
		File notz = new File(app.getCacheDir(), ne.id + ".notz");
		// The saved page's folder is packed into a .notz file named after the page's id, and that
		// file is shared as a plain octet stream.
		assertTrue(ArchiveUtil.zipFiles(new File[] { new File(page.getDir()) }, notz.getPath(), null, null));

		ShareIn a = Robolectric.buildActivity(ShareIn.class, new Intent(Intent.ACTION_SEND).setType("application/octet-stream")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(notz))).setup().get();
		Intent view = null;
		// Waits for ShareIn to start its viewer activity, idling the looper each pass. At most
		// 2400 passes of 50 ms, about two minutes.
		for (int i = 0; i < 2400 && (view = shadowOf(a.getApplication()).getNextStartedActivity()) == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		FiiNoteViewer v = Robolectric.buildActivity(FiiNoteViewer.class, view).setup().get();
		// The viewer's title is the package's first line of text, "Packed words".
		assertEquals("Packed words", ((TextView) v.findViewById(R.id.menuTitle)).getText().toString());
		v.findViewById(R.id.menuBtn).performClick();
		((ListView) shadowOf(a.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// the page lands in the notes as a new page under its own title, and the editor opens it
		String id = shadowOf(a.getApplication()).getNextStartedActivity().getDataString().substring("fiinote_open://".length());
		// Importing makes a new page, so its id must differ from the one that was packed.
		assertTrue(!id.equals(ne.id));
		assertEquals("Packed words", NoteStorage.findPage(id, null).getTitle(true));
	}

	/** A saved page of the notes holding text. */
	static NoteEntry savedPage(String text) {
		// Creates a page in FOLDER_ALL and saves it with the given text, returning its entry so
		// tests can reload it by id.
		Activity app = Robolectric.buildActivity(Activity.class).setup().get();
		NoteEntry ne = NoteStorage.notesStore().createNote(app, NoteStorage.FOLDER_ALL, null, 0);
		NoteItem page = new NoteItem(ne.folder, ne.id, null, null);
		page.text.append(text);
		page.changed = true;
		assertTrue(page.save(app, true, true, true));
		return ne;
	}

	/** Text shared to the app, Insert, and the page id picked in the browser. */
	static ShareIn insertSharedText(String text, String id) {
		// Shares text, chooses Insert (item 1), then builds the BrowserActivity from the intent
		// ShareIn started for a result and taps the row for id.
		ShareIn a = Robolectric.buildActivity(ShareIn.class, new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Insert
		shadowOf(Looper.getMainLooper()).idle();
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		BrowserActivity b = Robolectric.buildActivity(BrowserActivity.class, pick).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The row index comes from the adapter's indexOfName, so the tap lands on the page with
		// this id.
		b.pageList.performItemClick(null, b.pageAdapter.indexOfName(id), 0);
		assertTrue(b.isFinishing());
		// Robolectric does not pass a result between activities by itself, so the browser's result
		// code and intent are handed back to ShareIn here.
		shadowOf(a).receiveResult(pick, shadowOf(b).getResultCode(), shadowOf(b).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	@Test
	public void sharedTextInsertedIntoThePagePicked() throws Exception {
		startedOnce();
		NoteEntry ne = savedPage("Shopping");
		ShareIn a = insertSharedText("milk", ne.id);
		// The shared text is appended after the page's text on a new line: "Shopping" plus "milk"
		// gives "Shopping\nmilk".
		assertEquals("Shopping\nmilk", NoteItem.load(NoteStorage.notesStore().find(ne.id), 0, false, false).text.toString());
		assertTrue(a.isFinishing());
	}

	@Test
	public void sharedTextInsertedIntoThePageOpenInTheEditorShowsThereAndIsKept() throws Exception {
		FiiNoteStartTest.freshInstall();
		ActivityController<FiiNote> c = FiiNoteStartTest.startController();
		String id = AppSettings.currentNote.id;
		// The editor is paused and stopped, as when another app comes to the front, before the
		// share goes into its open page.
		c.pause().stop();
		insertSharedText("milk and honey", id);
		// back in the app: the page shows the text, and leaving again keeps it
		c.restart().resume();
		for (int i = 0; i < 2400 && !c.get().editor.getText().toString().contains("milk and honey"); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(c.get().editor.getText().toString().contains("milk and honey"));
		// Stopping again must save the page with the inserted text, which the reload from storage
		// checks.
		c.pause().stop();
		assertTrue(NoteItem.load(NoteStorage.notesStore().find(id), 0, false, false).text.toString().contains("milk and honey"));
	}

	@Test
	public void sharedBackupImportedBesideTheNotesThere() throws Exception {
		startedOnce();
		savedPage("from the backup");
		File zip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "fiinote_backup.zip");
		// The backup holds the whole notes folder as it is at this point, including the page "from
		// the backup".
		assertTrue(ArchiveUtil.zipFiles(new File[] { new File(StoragePaths.getNotesPath()) }, zip.getPath(), null, null));
		NoteEntry kept = savedPage("written since");
		// Written after the backup, kept must come through the import unchanged. The new snapshot
		// of ids lets the imported page be told apart from the ones already present.
		HashSet<String> before = startedOnce();

		ShareIn a = Robolectric.buildActivity(ShareIn.class, new Intent(Intent.ACTION_SEND).setType("application/zip")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(zip))).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The positive button of ShareIn's dialog imports the zip, and ShareIn finishes only after
		// the import, which the loop below waits for.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // Import into FiiNote
		for (int i = 0; i < 2400 && !a.isFinishing(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(a.isFinishing());
		assertEquals("written since", NoteItem.load(NoteStorage.notesStore().find(kept.id), 0, false, false).text.toString());
		ArrayList<NoteEntry> all = new ArrayList<NoteEntry>();
		NoteStorage.notesStore().collectAll(all);
		boolean added = false;
		for (NoteEntry ne : all)
			added |= !before.contains(ne.id) && NoteItem.load(ne, 0, false, false).text.toString().equals("from the backup");
		assertTrue(added);
	}

	@Test
	public void unreadableOrEmptyShareMakesNoPage() {
		assertTrue(NoteStorage.init(Robolectric.buildActivity(Activity.class).setup().get(), true) <= 0);
		ArrayList<NoteEntry> all = new ArrayList<NoteEntry>();
		NoteStorage.notesStore().collectAll(all);
		int pages = all.size();

		// nothing to import: the activity just closes
		ShareIn empty = Robolectric.buildActivity(ShareIn.class, new Intent(Intent.ACTION_SEND).setType("text/plain")).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(empty.isFinishing());

		// a stream that cannot be read: the user is asked to retry or give up
		File gone = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone.png");
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(gone));
		ShareIn a = Robolectric.buildActivity(ShareIn.class, send).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(com.selrara.fiinote.R.string.prompt_err_use), shadowOf(d).getMessage().toString());
		// The negative button gives up. ShareIn must then finish without adding a page, which the
		// count below checks.
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		all.clear();
		NoteStorage.notesStore().collectAll(all);
		assertEquals(pages, all.size());
	}
}
