package com.selrara.fiinote.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.selrara.fiinote.browser.BrowserActivity;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.StoragePaths;
import com.selrara.fiinote.widgets.ViewUtils;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

// The app's start as Android does it: the launcher intent on a fresh install, then a second start.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FiiNoteStartTest {
	@Before
	public void mountStorage() {
		freshInstall();
	}

	/**
	 * A fresh install in a new process: the device's storage mounted and empty, and the stores and
	 * open page the last test's process left in static fields closed.
	 */
	static void freshInstall() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		NoteStorage.close(true);
		AppSettings.currentNote = null;
		AppSettings.init();
		ViewUtils.deleteRecursive(new File(StoragePaths.externalRootPath));
		ViewUtils.deleteRecursive(StoragePaths.getHomeDir(null));
	}

	static Intent launcher() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
	}

	/** Starts FiiNote from the launcher and waits (a few seconds at most) until a page shows. */
	static FiiNote start() throws InterruptedException {
		return startController().get();
	}

	public static ActivityController<FiiNote> startController() throws InterruptedException {
		ActivityController<FiiNote> c = Robolectric.buildActivity(FiiNote.class, launcher()).setup();
		for (int i = 0; i < 2400 && !(AppSettings.currentNote != null && AppSettings.currentNote.isLoaded() && c.get().editor.length() > 0); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		FiiNote a = c.get();
		assertNull(a.error);
		assertEquals(0, a.lineSpacing);
		return c;
	}

	@Test
	public void firstRunShowsHelpNoteAndSecondRunTheSame() throws Exception {
		ActivityController<FiiNote> first = startController();
		FiiNote a = first.get();
		assertEquals(2, NoteStorage.notesStore().pageCount());
		String id = AppSettings.currentNote.id;
		assertTrue(a.editor.getText().toString(), a.editor.getText().toString().startsWith("Welcome to FiiNote"));
		// the first-run guide covers the page until its OK is tapped
		assertTrue(a.dialogHelper.isShowing());
		a.findViewById(com.selrara.fiinote.R.id.guide_ok).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		View root = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		// the page counter numbers the open page: the first of the help notebook's two
		assertEquals(1, NoteStorage.findPage(id, null).index);
		// the help note wraps to the page (mode 0); the mode strip beside the page menu, which takes no
		// press in mode 0, shows no label
		assertEquals(0, a.currentMode);
		assertTrue(a.editor.getLayout().getWidth() <= a.editor.getWidth());
		View strip = a.topMenuController.scrollButtons;
		int[] at = new int[2];
		strip.getLocationInWindow(at);
		for (int x = at[0]; x < at[0] + strip.getWidth(); x++)
			assertEquals(b.getPixel(at[0], at[1] + 2), b.getPixel(x, at[1] + strip.getHeight() / 2));
		// the page menu button's placeholder face carries its word: more than one colour in its middle
		View menu = a.topMenuController.otherButton;
		menu.getLocationInWindow(at);
		java.util.Set<Integer> colours = new java.util.HashSet<Integer>();
		for (int y = -5; y <= 5; y++)
			for (int x = -9; x <= 9; x++)
				colours.add(b.getPixel(at[0] + menu.getWidth() / 2 + x, at[1] + menu.getHeight() / 2 + y));
		assertTrue(colours.size() > 1);
		File png = new File(System.getProperty("buildDir", "target"), "start.png");
		png.getParentFile().mkdirs();
		try (FileOutputStream o = new FileOutputStream(png)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}

		// second run: the page open when the app went away opens again, and the help notebook is not restored again
		String other = null;
		for (String p : NoteStorage.notesStore().pages.keySet())
			if (!p.equals(id))
				other = p;
		a.openPage(NoteStorage.findPage(other, null), 0L, -1, null, -1, false, true);
		for (int i = 0; i < 2400 && !other.equals(AppSettings.currentNote.id); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		first.pause().stop().destroy();
		AppSettings.currentNote = null;
		FiiNote second = start();
		assertNotNull(AppSettings.currentNote);
		assertEquals(other, AppSettings.currentNote.id);
		assertEquals(2, NoteStorage.notesStore().pageCount());
		assertTrue(second.editor.getText().toString().startsWith("Calculator"));
	}

	@Test
	public void storageWindowIsOfferedUntilSkippedThenTheStartShowsThePage() throws Exception {
		// the fresh install's start shows the text-size guide: the storage window waits for the next start
		ActivityController<FiiNote> c = startController();
		assertTrue(c.get().dialogHelper.isShowing());
		c.pause().stop().destroy();
		AppSettings.currentNote = null;
		c = startController();
		assertTrue(c.get().storageWindow.isShowing());
		c.get().findViewById(com.selrara.fiinote.R.id.storage_skip).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		c.pause().stop().destroy();
		AppSettings.currentNote = null;
		FiiNote a = start();
		assertFalse(a.storageWindow.isShowing());
		assertTrue(a.editor.getText().toString().startsWith("Welcome to FiiNote"));
	}

	@Test
	public void oldVersionFolderIsImportedUnderItsTitles() throws Exception {
		ActivityController<FiiNote> first = startController();
		File old = new File(first.get().getCacheDir(), "old");
		old.mkdirs();
		try (FileOutputStream o = new FileOutputStream(new File(old, "memo.txt"))) {
			o.write("Old memo\nmore".getBytes("UTF-8"));
		}
		// a page package whose id the notes already hold comes in as a new page
		com.selrara.fiinote.storage.NoteEntry ne = NoteStorage.notesStore().createNote(first.get(), NoteStorage.FOLDER_ALL, null, 0);
		com.selrara.fiinote.storage.NoteItem page = new com.selrara.fiinote.storage.NoteItem(ne.folder, ne.id, null, null);
		page.text.append("Packed words\nmore");
		page.changed = true;
		assertTrue(page.save(first.get(), true, true, true));
		assertTrue(ViewUtils.copyFiles(new File(page.getDir()), new File(old, ne.id + ".notz"), true, null));
		first.pause().stop().destroy();
		// the old version starts the app with its folder
		Robolectric.buildActivity(FiiNote.class, launcher().putExtra("IMPORT_FROM_OLDVERSION", old.getPath())).setup();
		for (int i = 0; i < 2400 && NoteStorage.notesStore().pageCount() < 5; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		java.util.List<String> titles = new java.util.ArrayList<String>();
		for (com.selrara.fiinote.storage.NoteEntry e : NoteStorage.notesStore().pages.values())
			if (!e.id.equals(ne.id))
				titles.add(e.getTitle(true));
		assertTrue(titles.toString(), titles.contains("Packed words") && titles.contains("Old memo"));
		assertTrue(new File(old, ".fiinote_import").exists());
	}

	/** A finger down on v at x, y and up ms later: a tap, or a long press. */
	static void touch(View v, float x, float y, long ms) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The page list over the editor, with the open page's row ticked by a long press. */
	static BrowserActivity selectOpenPage(ActivityController<FiiNote> editor) {
		editor.get().findViewById(com.selrara.fiinote.R.id.guide_ok).performClick();
		editor.pause().stop();
		BrowserActivity b = Robolectric.buildActivity(BrowserActivity.class, new Intent()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		View row = b.pageList.getChildAt(b.pageAdapter.indexOfName(AppSettings.currentNote.id) - b.pageList.getFirstVisiblePosition());
		touch(b.pageList, b.pageList.getWidth() / 2f, row.getTop() + row.getHeight() / 2f, 1000);
		return b;
	}

	/** Back in the editor: a word typed, the app left. */
	static void editAgain(ActivityController<FiiNote> c) {
		c.restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		c.get().editor.getText().insert(0, "New ");
		c.pause();
	}

	@Test
	public void aTitleGivenInThePageListToTheOpenPageStaysWhenItIsEditedAgain() throws Exception {
		ActivityController<FiiNote> c = startController();
		String id = AppSettings.currentNote.id;
		BrowserActivity b = selectOpenPage(c);
		touch(b.findViewById(com.selrara.fiinote.R.id.menuOther2), 1, 1, 50);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) d.findViewById(com.selrara.fiinote.R.id.editValue)).setText("Renamed");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		b.onBackPressed();
		b.onBackPressed();
		// the page is written under its new title
		editAgain(c);
		assertEquals("Renamed", NoteStorage.findPage(id, null).getTitle(true));
	}

	@Test
	public void aColourGivenInThePageListToTheOpenPageStaysWhenItIsEditedAgain() throws Exception {
		ActivityController<FiiNote> c = startController();
		String id = AppSettings.currentNote.id;
		BrowserActivity b = selectOpenPage(c);
		touch(b.findViewById(com.selrara.fiinote.R.id.menuHighlight), 1, 1, 50);
		// the second swatch: priority 2
		android.widget.PopupWindow colours = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((android.view.ViewGroup) colours.getContentView()).getChildAt(2).performClick();
		assertEquals(2, NoteStorage.findPage(id, null).color);
		b.onBackPressed();
		editAgain(c);
		assertEquals(2, NoteStorage.findPage(id, null).color);
	}

	@Test
	public void aColourPickedInTheFullPickerForTheOpenPageStaysWhenItIsEditedAgain() throws Exception {
		ActivityController<FiiNote> c = startController();
		String id = AppSettings.currentNote.id;
		BrowserActivity b = selectOpenPage(c);
		touch(b.findViewById(com.selrara.fiinote.R.id.menuHighlight), 1, 1, 50);
		// the colour row's last button, the full picker: a green swatch marks the page with the green pen colour
		android.view.ViewGroup colours = (android.view.ViewGroup) shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		colours.getChildAt(colours.getChildCount() - 1).performClick();
		((android.view.ViewGroup) ((android.view.ViewGroup) b.findViewById(com.selrara.fiinote.R.id.cp_swatches)).getChildAt(0)).getChildAt(3).performClick();
		b.pageScrollFrame.goBack();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, NoteStorage.findPage(id, null).color);
		b.onBackPressed();
		editAgain(c);
		assertEquals(4, NoteStorage.findPage(id, null).color);
	}

	@Test
	public void aTagRemovedInTheBrowserStaysOffTheOpenPageWhenItIsEditedAgain() throws Exception {
		ActivityController<FiiNote> c = startController();
		String id = AppSettings.currentNote.id;
		// the open page carries the tag work
		AppSettings.currentNote.tags.add("work");
		AppSettings.currentNote.changed = true;
		assertTrue(AppSettings.currentNote.save(c.get(), true, true, true));
		NoteStorage.rebuildFolders();
		BrowserActivity b = selectOpenPage(c);
		b.onBackPressed();
		// the tag's menu: open, delete
		b.contextPath = "##notes/work";
		b.openContextMenu(b.homeButton);
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 0);
		for (int i = 0; i < 2400 && !NoteStorage.findPage(id, null).tags.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(NoteStorage.findPage(id, null).tags.isEmpty());
		b.onBackPressed();
		editAgain(c);
		assertTrue(NoteStorage.findPage(id, null).tags.toString(), NoteStorage.findPage(id, null).tags.isEmpty());
	}
}
