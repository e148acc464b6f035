package com.selrara.fiinote.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;

import com.selrara.fiinote.browser.BrowserActivity;
import com.selrara.fiinote.browser.BrowserActivityTest;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteEntry;
import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.StoragePaths;
import com.selrara.fiinote.widgets.ViewUtils;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

// The editor screen's jobs, each from the launcher start (help notebook on the fresh install).
@RunWith(RobolectricTestRunner.class)
public class FiiNoteTest {
	@Before
	public void mountStorage() {
		FiiNoteStartTest.freshInstall();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits (two minutes at most) for the open page to be the given one, loaded. */
	private static void waitForPage(String id) throws InterruptedException {
		for (int i = 0; i < 2400 && !(AppSettings.currentNote != null && AppSettings.currentNote.isLoaded() && (id == null || id.equals(AppSettings.currentNote.id))); i++) {
			idle();
			Thread.sleep(50);
		}
		idle();
	}

	/** Waits (two minutes at most) until a page other than the given one is open and loaded. */
	private static void waitForOther(String id) throws InterruptedException {
		for (int i = 0; i < 2400 && !(AppSettings.currentNote != null && AppSettings.currentNote.isLoaded() && AppSettings.currentNote.id != null && !id.equals(AppSettings.currentNote.id)); i++) {
			idle();
			Thread.sleep(50);
		}
		idle();
	}

	@Test
	public void modeMenuSwitchesInputModes() throws Exception {
		FiiNote a = FiiNoteStartTest.start();
		a.findViewById(com.selrara.fiinote.R.id.guide_ok).performClick();
		idle();
		// text boxes (mode 5) from keyboard mode: back returns to the keyboard
		assertTrue(a.handleKey(1, true));
		assertTrue(a.handleKey(5, true));
		assertEquals(5, a.currentMode);
		a.onBackPressed();
		idle();
		assertEquals(1, a.currentMode);
		// keyboard, handwriting, draw, calculator: on a page without formula lines calculator keeps to keyboard mode
		int[] modes = { 1, 2, 3, 1 };
		for (int i = 0; i < modes.length; i++) {
			a.topMenuController.showPopupMenu(a.topMenuController.scrollButtons);
			ListView list = (ListView) shadowOf(a.getApplication()).getLatestPopupWindow().getContentView();
			list.performItemClick(null, i, i);
			idle();
			assertEquals(modes[i], a.currentMode);
		}
	}

	@Test
	public void handMenuRowsSwitchToTheModesTheyName() throws Exception {
		FiiNote a = FiiNoteStartTest.start();
		a.findViewById(com.selrara.fiinote.R.id.guide_ok).performClick();
		idle();
		// nothing opens the hand menu yet, so it is shown by hand; its rows from the top: paint, handwrite, keyboard
		int[] modes = { 3, 2, 1 };
		for (int row = 0; row < modes.length; row++) {
			a.handMenu.setVisibility(View.VISIBLE);
			float x = a.handMenu.getWidth() - 120 * AppSettings.density, y = a.handMenu.getHeight() - (125 - 50 * row) * AppSettings.density;
			long t = SystemClock.uptimeMillis();
			a.handMenu.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			a.handMenu.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
			idle();
			assertEquals(modes[row], a.currentMode);
			assertFalse(a.handMenu.isShowing());
		}
	}

	@Test
	public void newPageIsSavedOnPauseAndReloadedOnResume() throws Exception {
		ActivityController<FiiNote> c = FiiNoteStartTest.startController();
		FiiNote a = c.get();
		String help = AppSettings.currentNote.id;
		int pages = NoteStorage.notesStore().pageCount();
		a.duplicatePage();
		waitForOther(help);
		String added = AppSettings.currentNote.id;
		assertNotEquals(help, added);
		assertEquals(pages + 1, NoteStorage.notesStore().pageCount());

		a.handleKey(1, true);
		a.editor.getText().append("written on the new page");
		idle();
		c.pause();
		NoteItem saved = NoteItem.load(NoteStorage.findPage(added, null), 0, false, false);
		assertEquals("written on the new page", saved.text.toString());
		c.resume();
		waitForPage(added);
		assertEquals("written on the new page", a.editor.getText().toString());

	}

	@Test
	public void openIntentOpensNamedPageOrFallsBack() throws Exception {
		ActivityController<FiiNote> first = FiiNoteStartTest.startController();
		String current = AppSettings.currentNote.id;
		String other = null;
		for (String id : NoteStorage.notesStore().pages.keySet())
			if (!id.equals(current))
				other = id;
		first.pause().stop().destroy();
		ActivityController<FiiNote> second = Robolectric.buildActivity(FiiNote.class, new Intent(Intent.ACTION_VIEW, Uri.parse("fiinote_open://" + other))).setup();
		waitForOther(current);
		assertEquals(other, AppSettings.currentNote.id);

		second.pause().stop().destroy();
		// a name no store holds: the page the settings remember opens
		Robolectric.buildActivity(FiiNote.class, new Intent(Intent.ACTION_VIEW, Uri.parse("fiinote_open://nosuchpage"))).setup();
		waitForPage(null);
		assertEquals(other, AppSettings.currentNote.id);
	}

	@Test
	public void calculatorShortcutOpensANewPageInTheCalculator() throws Exception {
		ActivityController<FiiNote> first = FiiNoteStartTest.startController();
		String help = AppSettings.currentNote.id;
		first.pause().stop().destroy();
		// the launcher's Calculator shortcut
		FiiNote a = Robolectric.buildActivity(FiiNote.class, new Intent(Intent.ACTION_VIEW, Uri.parse("fiinote_open://8"))).setup().get();
		waitForOther(help);
		assertEquals(7, a.currentMode);
		a.editor.onCreateInputConnection(new EditorInfo()).commitText("12*4\n=", 1);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		assertTrue(a.editor.getText().toString(), a.editor.getText().toString().matches("(?s).*\\+ +48(\\.0+)?"));
	}

	@Test
	public void calculatorFromTheRunningAppOpensInTheCalculator() throws Exception {
		ActivityController<FiiNote> c = FiiNoteStartTest.startController();
		c.get().findViewById(com.selrara.fiinote.R.id.guide_ok).performClick();
		idle();
		// the editor open on another page, in keyboard mode
		assertTrue(c.get().handleKey(1, true));
		String help = AppSettings.currentNote.id;
		c.pause().stop();
		// then the home widget's Calculator
		c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("fiinote_open://8"))).restart().resume();
		waitForOther(help);
		assertEquals(7, c.get().currentMode);
	}

	@Test
	public void pickWithFiiNoteExtraFinishesAtOnce() {
		// another app asks FiiNote itself for content: the blank view closes before storage is opened
		FiiNote a = Robolectric.buildActivity(FiiNote.class, new Intent(Intent.ACTION_GET_CONTENT).putExtra("FiiNote", true)).setup().get();
		assertEquals(3, a.lineSpacing);
		assertTrue(a.isFinishing());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void viewerShowsNoteFileReadOnly() throws Exception {
		FiiNoteStartTest.start();
		NoteItem n = AppSettings.currentNote;
		File show = new File(StoragePaths.getTempPath() + "show/");
		ViewUtils.copyFiles(new File(n.getDir()), new File(show, n.id + ".notz"), true, null);
		FiiNoteViewer v = Robolectric.buildActivity(FiiNoteViewer.class, new Intent().putExtra("SOURCE_FILE", "/sdcard/help.fnz")).setup().get();
		idle();
		assertEquals(0, v.lineSpacing);
		assertTrue(v.editor.getText().toString(), v.editor.getText().toString().startsWith("Welcome to FiiNote"));
		assertFalse(v.editor.isFocusable());
		// the window draws the page read-only, its text showing
		View root = v.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		assertTrue(darkPixels(b, v.editor) > 100);
	}

	/** Counts the near-black pixels that the view covers in the window's bitmap. */
	static int darkPixels(Bitmap b, View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		int n = 0;
		for (int y = Math.max(0, at[1]); y < Math.min(b.getHeight(), at[1] + view.getHeight()); y++)
			for (int x = Math.max(0, at[0]); x < Math.min(b.getWidth(), at[0] + view.getWidth()); x++)
				if ((b.getPixel(x, y) & 0xff) < 0x60 && (b.getPixel(x, y) >>> 24) == 0xff)
					n++;
		return n;
	}

	@Test
	public void nextAndPreviousPageTurn() throws Exception {
		FiiNote a = FiiNoteStartTest.start();
		String help = AppSettings.currentNote.id;
		a.duplicatePage();
		waitForOther(help);
		String added = AppSettings.currentNote.id;
		// the new page comes first in the folder: its next page is known as soon as it is shown
		NoteEntry next = AppSettings.nextEntry;
		assertNotNull(next);
		// a swipe ends in the finish tasks, which open the target when the scroll is over
		new ScrollOpenFinishTask(new ScrollOpenNoteTask(a, next, 0)).run();
		waitForPage(next.id);
		assertEquals(next.id, AppSettings.currentNote.id);
		assertEquals(added, AppSettings.previousEntry.id);
		new ScrollPrevFinishTask(new ScrollPrevNoteTask(a, AppSettings.previousEntry, 0)).run();
		waitForPage(added);
		assertEquals(added, AppSettings.currentNote.id);
	}

	// a page tapped in a folder's list in the browser opens with that folder as the notebook: the page turn stays in it
	@Test
	public void aPageOpenedFromAFolderListTurnsToTheFoldersNextPage() throws Exception {
		ActivityController<FiiNote> first = FiiNoteStartTest.startController();
		String[] ids = BrowserActivityTest.makePages("w1", "other", "w2");
		assertTrue(NoteStorage.notesStore().createBook(first.get(), "##Work", 0, null));
		assertTrue(NoteStorage.moveNotes(first.get(), new String[] { ids[0], ids[2] }, NoteStorage.notesStore(), "##notes/##Work"));
		first.pause().stop().destroy();
		AppSettings.setLastExpandFolder("##notes/##Work");
		BrowserActivity b = Robolectric.buildActivity(BrowserActivity.class, new Intent()).setup().get();
		idle();
		b.pageList.performItemClick(null, b.pageAdapter.indexOfName(ids[2]), 0);
		FiiNote a = Robolectric.buildActivity(FiiNote.class, shadowOf(b).getNextStartedActivity()).setup().get();
		waitForPage(ids[2]);
		swipe(a, a.pageScrollFrame.getWidth() * 3 / 4);
		waitForOther(ids[2]);
		assertEquals(ids[0], AppSettings.currentNote.id);
	}

	/** A three-finger swipe on the page frame starting at x, then the frames that run the page turn. */
	private static void swipe(FiiNote a, float x) throws InterruptedException {
		MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[3];
		MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[3];
		for (int i = 0; i < 3; i++) {
			p[i] = new MotionEvent.PointerProperties();
			p[i].id = i;
			c[i] = new MotionEvent.PointerCoords();
			c[i].x = x + i * 10;
			c[i].y = a.pageScrollFrame.getHeight() / 2;
		}
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | 1 << 8, MotionEvent.ACTION_POINTER_DOWN | 2 << 8,
				MotionEvent.ACTION_POINTER_UP | 2 << 8, MotionEvent.ACTION_POINTER_UP | 1 << 8, MotionEvent.ACTION_UP };
		int[] fingers = { 1, 2, 3, 3, 2, 1 };
		long t = SystemClock.uptimeMillis();
		for (int k = 0; k < actions.length; k++) {
			MotionEvent e = MotionEvent.obtain(t, t + k, actions[k], fingers[k], p, c, 0, 0, 1, 1, 0, 0, 0, 0);
			a.pageScrollFrame.dispatchTouchEvent(e);
			e.recycle();
		}
		View root = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			root.draw(new Canvas(b));
		}
	}

	private static void type(FiiNote a, String text) {
		a.handleKey(1, true);
		a.editor.requestFocus();
		a.editor.setSelection(a.editor.length());
		a.editor.onCreateInputConnection(new EditorInfo()).commitText(text, 1);
		idle();
	}

	// the page bar: a drag from the page counter to the "+" past the last page makes a new page, which
	// opens in the default mode (keyboard) as the page menu's new page does
	@Test
	public void pageBarPlusOpensANewPageInTheDefaultMode() throws Exception {
		FiiNote a = FiiNoteStartTest.start();
		a.findViewById(com.selrara.fiinote.R.id.guide_ok).performClick();
		idle();
		String first = AppSettings.currentNote.id;
		View root = a.getWindow().getDecorView();
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
		// the counter "1/2" stands after the bar's edge, the camera and the title icon
		float d = AppSettings.density, x = Math.min(a.editor.getWidth() / 6, 40 * d) + 122 * d, y = a.editor.getHeight() - 27 * d;
		long t = SystemClock.uptimeMillis();
		a.editor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		a.editor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + 54 * d, y, 0));
		a.editor.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + 54 * d, y, 0));
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
		}
		waitForOther(first);
		assertEquals(3, NoteStorage.notesStore().pageCount());
		assertEquals(1, a.currentMode);
	}

	// the page bar's zoom menu in drawing: the zoom picked there shows in the top bar, whose label
	// is drawn again
	@Test
	public void zoomPickedInThePageBarShowsInTheTopBar() throws Exception {
		FiiNote a = FiiNoteStartTest.start();
		a.findViewById(com.selrara.fiinote.R.id.guide_ok).performClick();
		a.handleKey(3, true);
		idle();
		View root = a.getWindow().getDecorView();
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
		// the zoom button stands in the bar's outer corner
		float d = AppSettings.density, x = a.editor.getWidth() - 27 * d, y = a.editor.getHeight() - 27 * d;
		long t = SystemClock.uptimeMillis();
		a.editor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		a.editor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
		ListView menu = (ListView) shadowOf(a.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals("200%", menu.getAdapter().getItem(2));
		shadowOf(menu).performItemClick(2);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
		assertEquals(2f, a.editor.zoom, 0);
		assertTrue(a.topMenuController.zoomInfo.isDirty());
	}

	// Taps are placed by the text engine: under Robolectric's legacy graphics its text-run cursor
	// is a stub (0), which an edited buffer turns negative for the lines after the edit.
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void tapAfterTypingAtThePageStartPlacesTheCursor() throws Exception {
		FiiNote a = FiiNoteStartTest.start();
		a.findViewById(com.selrara.fiinote.R.id.guide_ok).performClick();
		idle();
		String first = AppSettings.currentNote.id;
		swipe(a, a.pageScrollFrame.getWidth() * 3 / 4);
		waitForOther(first);
		a.handleKey(1, true);
		a.editor.requestFocus();
		a.editor.setSelection(0);
		a.editor.onCreateInputConnection(new EditorInfo()).commitText("x", 1);
		idle();
		// a tap on the third line puts the cursor there
		float y = a.editor.getLayout().getLineTop(2) + 5 + a.editor.getTotalPaddingTop() - a.editor.getScrollY();
		long t = SystemClock.uptimeMillis();
		a.editor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, a.editor.getTotalPaddingLeft() + 20, y, 0));
		a.editor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, a.editor.getTotalPaddingLeft() + 20, y, 0));
		idle();
		assertEquals(2, a.editor.getLayout().getLineForOffset(a.editor.getSelectionStart()));
		// the page turn back, whose last finger-up reaches the page as a tap
		swipe(a, 10);
		waitForPage(first);
		assertEquals(first, AppSettings.currentNote.id);
	}

	// "Tap the page to type": a tap on the page in the reading view starts the mode the settings chose
	@Test
	public void tapOnThePageStartsTheChosenMode() throws Exception {
		FiiNote a = FiiNoteStartTest.start();
		a.findViewById(com.selrara.fiinote.R.id.guide_ok).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		assertEquals(0, a.currentMode);
		tapPage(a);
		assertEquals(1, a.currentMode);
		a.onBackPressed();
		idle();
		assertEquals(0, a.currentMode);
		AppSettings.setDefState(3);
		tapPage(a);
		assertEquals(3, a.currentMode);
	}

	private static void tapPage(FiiNote a) {
		int[] at = new int[2];
		a.editor.getLocationInWindow(at);
		float x = at[0] + a.editor.getWidth() / 2f, y = at[1] + a.editor.getHeight() / 3f;
		View root = a.getWindow().getDecorView();
		long t = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	// with "Left hand" on, the side menu's handle stands at the right edge: a swipe from it brings the menu in from the right
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void leftHandSwipeFromTheRightShowsTheSideMenu() throws Exception {
		FiiNote a = FiiNoteStartTest.start();
		a.findViewById(com.selrara.fiinote.R.id.guide_ok).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		AppSettings.setLeftHand(true);
		View root = a.getWindow().getDecorView();
		Canvas frameCanvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
		root.draw(frameCanvas);
		int[] at = new int[2];
		a.editor.getLocationInWindow(at);
		float d = AppSettings.density, x = at[0] + a.editor.getWidth() - 10 * d, y = at[1] + a.viewHeight - 113 * d;
		long t = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(30));
			root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 30, MotionEvent.ACTION_MOVE, x - i * 30 * d, y, 0));
		}
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 180, MotionEvent.ACTION_UP, x - 150 * d, y, 0));
		// the frames that run the menu's slide
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			root.draw(frameCanvas);
		}
		assertTrue(a.pageScrollFrame.isOpen());
		View menu = a.pageScrollFrame.getChildAt(0);
		menu.getLocationInWindow(at);
		int[] frame = new int[2];
		a.pageScrollFrame.getLocationInWindow(frame);
		assertEquals(frame[0] + a.pageScrollFrame.getWidth(), at[0] + menu.getWidth());
	}

	@Test
	public void typedTextShowsInTheReadingViewAfterBack() throws Exception {
		FiiNote a = FiiNoteStartTest.start();
		a.findViewById(com.selrara.fiinote.R.id.guide_ok).performClick();
		idle();
		assertEquals(0, a.currentMode);
		type(a, "Milk, eggs, bread. ");
		a.onBackPressed();
		idle();
		assertEquals(0, a.currentMode);
		assertTrue(a.editor.getText().toString(), a.editor.getText().toString().contains("Milk, eggs, bread."));
	}

	@Test
	public void swipedPagesKeepWhatWasTyped() throws Exception {
		ActivityController<FiiNote> c = FiiNoteStartTest.startController();
		FiiNote a = c.get();
		a.findViewById(com.selrara.fiinote.R.id.guide_ok).performClick();
		idle();
		String first = AppSettings.currentNote.id;
		type(a, " first");
		swipe(a, a.pageScrollFrame.getWidth() * 3 / 4);
		waitForOther(first);
		String second = AppSettings.currentNote.id;
		type(a, " second");
		swipe(a, 10);
		waitForPage(first);
		assertTrue(a.editor.getText().toString(), a.editor.getText().toString().endsWith(" first"));
		// a restart: the stores are read again from the files
		c.pause().stop().destroy();
		NoteStorage.close(false);
		AppSettings.currentNote = null;
		assertTrue(FiiNoteStartTest.start().editor.getText().toString().endsWith(" first"));
		assertTrue(NoteItem.load(NoteStorage.findPage(second, null), 0, false, false).text.toString().endsWith(" second"));
	}

	// a button of the prompt bar under the page, by its title
	private static void press(FiiNote a, int title) {
		android.view.ViewGroup bar = (android.view.ViewGroup) shadowOf(a.getApplication()).getLatestPopupWindow().getContentView();
		for (int i = 0; i < bar.getChildCount(); i++)
			if (bar.getChildAt(i) instanceof android.widget.Button && a.getString(title).equals(((android.widget.Button) bar.getChildAt(i)).getText().toString()))
				bar.getChildAt(i).performClick();
		idle();
	}

	@Test
	public void findNextGoesOnToTheOtherPageAndPreviousComesBack() throws Exception {
		FiiNote a = FiiNoteStartTest.start();
		a.findViewById(com.selrara.fiinote.R.id.guide_ok).performClick();
		idle();
		String first = AppSettings.currentNote.id;
		type(a, " zebra");
		swipe(a, a.pageScrollFrame.getWidth() * 3 / 4);
		waitForOther(first);
		type(a, " zebra");
		a.saveState(true);
		NoteEntry[] found = com.selrara.fiinote.search.SearchProvider.getInstance().findPages(0, "zebra");
		assertEquals(2, found.length);
		a.openPageAndFind(found[1].id, 0, "zebra", false);
		waitForPage(found[1].id);
		assertEquals("zebra", a.editor.getText().subSequence(a.editor.getSelectionStart(), a.editor.getSelectionEnd()).toString());
		// Next past the page's only match opens the other page at its match
		press(a, com.selrara.fiinote.R.string.next);
		waitForPage(found[0].id);
		assertEquals(found[0].id, AppSettings.currentNote.id);
		// there Next finds no more pages: the prompt's Previous steps back from this page's only
		// match, on to the other page
		press(a, com.selrara.fiinote.R.string.next);
		press(a, com.selrara.fiinote.R.string.previous);
		waitForPage(found[1].id);
		assertEquals(found[1].id, AppSettings.currentNote.id);
	}

	@Test
	public void pasteMessageOfATextSelectionPastesTheClip() throws Exception {
		FiiNote a = FiiNoteStartTest.start();
		a.handleKey(3, true);
		idle();
		com.selrara.fiinote.editor.core.EditorTouchHandlerTest.stroke(a.editor, 90, 200, 140, 201, 190, 202);
		NoteItem note = AppSettings.currentNote;
		com.selrara.fiinote.model.ItemLayer copy = new com.selrara.fiinote.model.ItemLayer();
		note.layer.copyExcept(copy, null);
		int before = note.layer.count;
		a.clipboardController.copyLayer(copy, true);
		for (int i = 0; i < 2400 && !EditorTaskHost.clipFile().exists(); i++) {
			idle();
			Thread.sleep(50);
		}
		// a text selection with a clip shows the paste message; a tap on it pastes the clip
		a.applyLayout(true, 0, true);
		a.findViewById(com.selrara.fiinote.R.id.cmd2_bar).performClick();
		idle();
		assertEquals(2 * before, note.layer.count);
	}
}
