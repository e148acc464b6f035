/*
 * Robolectric tests that drive the editor's top bar with simulated taps and check what each action
 * leaves in storage, in the static AppSettings state and on screen. They cover the mode menu, the
 * page menu's rows, the title bar, the add button's recent pages and the trash's own menu. Each
 * test starts from storage wiped by freshInstall, launches the editor, and polls the main looper
 * with waitFor until AppSettings.currentNote is the page it expects. Menus open in new windows, so
 * helpers draw the screen before a tap, take the newest window and click list rows by position.
 * Row indices therefore follow the menu orders written in the test comments. The sync tests start
 * a local sync server and point AppSettings.serverOverride at it.
 */
package com.selrara.fiinote.editor.topmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.selrara.fiinote.R;
import com.selrara.fiinote.browser.BrowserActivity;
import com.selrara.fiinote.dlg.DialogHost;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.editor.FiiNoteViewer;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteEntry;
import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.StoragePaths;
import com.selrara.fiinote.storage.cloud.CloudAccount;
import com.selrara.fiinote.sync.SyncState;
import com.selrara.fiinote.widgets.ViewUtils;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;

// The editor's top bar from the launcher start: the input-mode and page menus, and moving the open page.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TopMenuControllerTest {
	/**
	 * Static storage and settings state outlives a test in the same JVM, so every test begins by
	 * resetting it. The following start then runs as a first launch.
	 */
	@Before
	public void freshInstall() {
		// External storage is marked mounted before the settings are initialised and before the
		// external root is wiped.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		NoteStorage.close(true);
		AppSettings.currentNote = null;
		AppSettings.init();
		// Both the external root and the home directory are deleted, so no page, notebook or
		// setting from an earlier test is left.
		ViewUtils.deleteRecursive(new File(StoragePaths.externalRootPath));
		ViewUtils.deleteRecursive(StoragePaths.getHomeDir(null));
	}

	/**
	 * Depth-first search that returns the first ListView in the tree, or null if there is none.
	 * Popup menus and dialogs nest their list below the window's root.
	 */
	static ListView list(View v) {
		if (v instanceof ListView)
			return (ListView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView l = list(((ViewGroup) v).getChildAt(i));
				if (l != null)
					return l;
			}
		return null;
	}

	/**
	 * Runs the tasks already due on the paused main looper without moving its clock forward.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits (two minutes at most) for a background task's result. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// 2400 rounds of 50 ms give the two minutes. Each round runs the main-looper tasks, so
		// results that background threads post to the UI are delivered. If the condition never
		// holds, the loop simply ends and the caller's assertions report the failure.
		for (int i = 0; i < 2400 && !done.getAsBoolean(); i++) {
			idle();
			Thread.sleep(50);
		}
		// One last pass, so tasks posted just as the condition turned true have run before the
		// caller asserts.
		idle();
	}

	static FiiNote start() throws InterruptedException {
		// on a fresh install the help notebook is restored first and the editor starts again with it
		ActivityController<FiiNote> c = Robolectric.buildActivity(FiiNote.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		// The id check skips the short-lived note of the first start. The isLoaded check keeps
		// tests from acting on a page whose content has not been read yet.
		waitFor(() -> AppSettings.currentNote != null && AppSettings.currentNote.id != null && AppSettings.currentNote.isLoaded());
		return c.get();
	}

	/**
	 * The shadow window manager lists views in the order they were added. The last one is the
	 * newest window, such as the popup the previous tap opened.
	 */
	static View topWindow(android.app.Activity a) {
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews();
		return windows.get(windows.size() - 1);
	}

	/** The screen is drawn (the bar measures its zones then), the button tapped; the list of the menu it opens. */
	static ListView tapMenu(FiiNote a, View button) {
		// Without a drawn frame the bar's zones are not measured, and a tap may fall outside every
		// zone.
		draw(a);
		// The tap lands 1 px from the button's left edge and is held 50 ms, short enough to count
		// as a plain tap.
		tapAt(button, 1, 50);
		return list(topWindow(a));
	}

	/** Draws the screen as a frame does; scrolls under way move on then. */
	static void draw(FiiNote a) {
		View root = a.getWindow().getDecorView();
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/**
	 * Dispatches a down event, advances the looper clock by hold, then dispatches an up event
	 * whose event time matches. A hold longer than a view's long-press delay therefore fires it:
	 * the add-button taps use 600 ms to open the recent pages. y is always 1, near the top edge.
	 */
	static void tapAt(View v, int x, long hold) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(hold));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + hold, MotionEvent.ACTION_UP, x, 1, 0));
		idle();
	}

	/** Page menu, move to, then a row of the list of places. */
	static void moveTo(FiiNote a, int row) {
		// Page-menu rows by index: 0 icons, 1 synchronize, 2 new page, 3 template, 4 delete, 5
		// move to, 6 history, 7 share, 8 insert, 9 date, 10 preference.
		shadowOf(tapMenu(a, a.topMenuController.otherButton)).performItemClick(5);
		// The move-to choice opens its own list in a new top window. Row 0 there opens a places
		// dialog, which the callers handle.
		shadowOf(list(topWindow(a))).performItemClick(row);
		idle();
	}

	/** The page menu's first row: lock, shortcut and favourite icons. */
	static View iconRow(ListView menu) {
		// A ListView makes child views only in layout. Measuring it 600 px wide and at most 2000
		// px tall, then laying it out, fills getChildAt, which would otherwise return null.
		menu.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
		menu.layout(0, 0, 600, menu.getMeasuredHeight());
		return menu.getChildAt(0);
	}

	static AlertDialog dialog() {
		// Throws ClassCastException if the latest dialog is not an AlertDialog, for example a date
		// picker still showing.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void confirm() {
		// Idles after the click so the work the positive button posts runs before the caller
		// checks storage.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	// the home widget's Calculator: the mode menu marks the Calculator row, not Keyboard
	@Test
	public void modeMenuMarksTheCalculatorInTheCalculator() throws Exception {
		ActivityController<FiiNote> c = Robolectric.buildActivity(FiiNote.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		waitFor(() -> AppSettings.currentNote != null && AppSettings.currentNote.id != null && AppSettings.currentNote.isLoaded());
		// The activity is stopped and then given a new view intent, so the same instance handles
		// the open URI through onNewIntent and restarts.
		c.pause().stop();
		c.newIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("fiinote_open://8"))).restart().resume();
		// The wait ends only once the activity reports mode 7 and the page is loaded.
		waitFor(() -> AppSettings.currentNote != null && c.get().currentMode == 7 && AppSettings.currentNote.isLoaded());
		ListView menu = tapMenu(c.get(), c.get().topMenuController.scrollButtons);
		// Called only to lay the menu out so its rows exist as children; the returned row is not
		// used.
		iconRow(menu);
		// Row 3's icon must be selected and row 0's must not, so exactly the mode the activity
		// runs in is marked.
		assertTrue(menu.getChildAt(3).findViewById(R.id.list_item_imgview).isSelected());
		assertFalse(menu.getChildAt(0).findViewById(R.id.list_item_imgview).isSelected());
	}

	@Test
	public void modeAndPageMenuItemsDoWhatTheyAreLabelled() throws Exception {
		FiiNote a = start();
		TopMenuController m = a.topMenuController;
		// A tap on the title switches the editor to mode 1.
		tapMenu(a, m.pageTitle); // the title starts editing
		assertEquals(1, a.currentMode);
		// Pairs of (menu row, expected mode): row 1 gives mode 2, row 2 gives mode 3 and row 0
		// gives mode 1. The loop steps by 2 to read one pair per round.
		int[] modes = { 1, 2, 2, 3, 0, 1 }; // handwrite, paint, keyboard
		for (int i = 0; i < modes.length; i += 2) {
			shadowOf(tapMenu(a, m.scrollButtons)).performItemClick(modes[i]);
			idle();
			assertEquals(modes[i + 1], a.currentMode);
		}

		// page menu rows: icons, synchronize, new page, template, delete, move to, history, share, insert, date, preference
		String help = AppSettings.currentNote.id;
		shadowOf(tapMenu(a, m.otherButton)).performItemClick(9);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months are zero-based, so (2020, 2, 4) is the fourth of March 2020.
		date.updateDate(2020, 2, 4);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Calendar cal = Calendar.getInstance();
		// The picked date is stored as the entry's modified timestamp. Only year and day are
		// checked here, because the month field is zero-based as well.
		cal.setTimeInMillis(NoteStorage.notesStore().find(help).modified);
		assertEquals(2020, cal.get(Calendar.YEAR));
		assertEquals(4, cal.get(Calendar.DAY_OF_MONTH));
		// the page menu again: its date row and the dialog show the new date
		ListView menu = tapMenu(a, m.otherButton);
		// The regex accepts "03-04" or "04-03", so the check holds whether the locale puts the
		// month or the day first.
		assertTrue(menu.getAdapter().getItem(9).toString(), menu.getAdapter().getItem(9).toString().matches("0(3-04|4-03)"));
		shadowOf(menu).performItemClick(9);
		date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Packs the picker's date as yyyymmdd with the zero-based month: 2020*10000 + 2*100 + 4 =
		// 20200204.
		assertEquals(20200204, date.getDatePicker().getYear() * 10000 + date.getDatePicker().getMonth() * 100 + date.getDatePicker().getDayOfMonth());
		date.dismiss();

		shadowOf(tapMenu(a, m.otherButton)).performItemClick(1);
		idle();
		// With no account signed in, the synchronize row puts up the account dialog through
		// DialogHost.
		assertNotNull(DialogHost.active); // the cloud account's sign-in and sync
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();
		shadowOf(tapMenu(a, m.otherButton)).performItemClick(10);
		idle();
		// The preference row swaps the page scroll frame's content for the settings layout.
		assertEquals(R.layout.nest_menu_set_layout, a.pageScrollFrame.getLayoutId());
		// list_item_iv2 in the icon row is the shortcut icon. The pinned shortcut requested
		// through ShortcutManager is labelled with the page title.
		iconRow(tapMenu(a, m.otherButton)).findViewById(R.id.list_item_iv2).performClick(); // shortcut
		idle();
		List<ShortcutInfo> pinned = a.getSystemService(ShortcutManager.class).getPinnedShortcuts();
		assertEquals(AppSettings.currentNote.getTitle(), pinned.get(0).getShortLabel().toString());

		shadowOf(tapMenu(a, m.otherButton)).performItemClick(4);
		// Delete asks first. After confirming, the editor moves to another page, and the entry
		// leaves the notes store for the trash store.
		confirm();
		waitFor(() -> AppSettings.currentNote != null && AppSettings.currentNote.isLoaded() && !help.equals(AppSettings.currentNote.id));
		assertNull(NoteStorage.notesStore().find(help));
		assertNotNull(NoteStorage.trashStore().find(help));

		String other = AppSettings.currentNote.id;
		int pages = NoteStorage.notesStore().pageCount();
		// A new page adds exactly one entry to the notes store and becomes the current note.
		shadowOf(tapMenu(a, m.otherButton)).performItemClick(2);
		waitFor(() -> AppSettings.currentNote != null && AppSettings.currentNote.isLoaded() && !other.equals(AppSettings.currentNote.id));
		assertEquals(pages + 1, NoteStorage.notesStore().pageCount());
		// the new page has no date yet: the date dialog opens on the date its row shows (today)
		shadowOf(tapMenu(a, m.otherButton)).performItemClick(9);
		date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// m.year, m.month and m.day hold the date the row shows. With no stored date, the dialog
		// must open on that same date, packed yyyymmdd as above.
		assertEquals(m.year * 10000 + m.month * 100 + m.day, date.getDatePicker().getYear() * 10000 + date.getDatePicker().getMonth() * 100 + date.getDatePicker().getDayOfMonth());
		date.dismiss();

		// the trash's menu: delete, move to, history, empty trash, all pages, preference
		AppSettings.currentBook = NoteStorage.FOLDER_TRASH;
		a.openPage(NoteStorage.trashStore().find(help), 0L, -1, null, -1, false, true);
		waitFor(() -> AppSettings.currentNote != null && help.equals(AppSettings.currentNote.id));
		// Drops activities queued earlier, so the next started activity read below is the one this
		// menu row starts.
		shadowOf(a).clearNextStartedActivities();
		// Trash-menu rows: 0 delete, 1 move to, 2 history, 3 empty trash, 4 all pages, 5
		// preference. Row 4 opens the browser with SHOW_CURR_PAGE set.
		shadowOf(tapMenu(a, m.toolbarHelper.otherIcon)).performItemClick(4);
		idle();
		Intent browser = shadowOf(a).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
		assertTrue(browser.getBooleanExtra("SHOW_CURR_PAGE", false));
		shadowOf(tapMenu(a, m.toolbarHelper.otherIcon)).performItemClick(3);
		confirm();
		// Emptying the trash runs in the background, so the test waits until the trash store holds
		// no pages.
		waitFor(() -> NoteStorage.trashStore().pageCount() == 0);
		assertEquals(0, NoteStorage.trashStore().pageCount());
	}

	/** Frames for a second: the bar's slide and the strip's scroll come to rest. */
	static void settle(FiiNote a) {
		// 20 steps of 50 ms make one second. Each step draws a frame, because the slide and the
		// scroll move on when a frame is drawn.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			draw(a);
		}
	}

	/** The strip scrolled to the button, as a swipe leaves it; a tap on the window where the button shows. */
	static void tapInWindow(FiiNote a, View button) {
		// Scrolls the strip so the button's left edge is at the strip's left edge. The assertion
		// then requires the whole button to lie inside the window.
		a.topMenuController.menuGroup.scrollTo(button.getLeft(), 0);
		int[] at = new int[2];
		button.getLocationInWindow(at);
		View root = a.getWindow().getDecorView();
		assertTrue(at[0] >= 0 && at[0] + button.getWidth() <= root.getWidth());
		long t = SystemClock.uptimeMillis();
		// The events go to the decor view, not the button, so every parent's hit-testing takes
		// part as it would on a device. tapAt, by contrast, dispatches straight to the view.
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + button.getWidth() / 2, at[1] + button.getHeight() / 2, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0] + button.getWidth() / 2, at[1] + button.getHeight() / 2, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // the undo buttons' state follows half a second later
	}

	@Test
	public void toolsOfTheBarAreOnScreenAndWorkByATap() throws Exception {
		FiiNote a = start();
		MenuScrollView bar = a.topMenuController.menuGroup;
		a.findViewById(R.id.guide_ok).performClick(); // the first-run guide covers the window
		tapMenu(a, a.topMenuController.pageTitle); // keyboard mode, the bar slides in
		settle(a);
		// the tool strip sits on screen, right of the mode label
		int[] strip = new int[2], label = new int[2];
		bar.getLocationInWindow(strip);
		a.topMenuController.scrollButtons.getLocationInWindow(label);
		// The strip must start at or right of the mode label's right edge and end inside the
		// window's width.
		assertTrue(strip[0] >= label[0] + a.topMenuController.scrollButtons.getWidth() && strip[0] + bar.getWidth() <= a.getWindow().getDecorView().getWidth());
		a.editor.requestFocus();
		a.editor.setSelection(0);
		String page = a.editor.getText().toString();
		// commitText through the editor's input connection inserts at offset 0, as a keyboard
		// would, so the text becomes "typed " followed by the old page.
		a.editor.onCreateInputConnection(new android.view.inputmethod.EditorInfo()).commitText("typed ", 1);
		// Waits the half second after which the undo buttons follow the edit.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		tapInWindow(a, bar.undoButton);
		// Undo must give back the exact earlier text, and redo must put the typed word back in
		// front of it.
		assertEquals(page, a.editor.getText().toString());
		tapInWindow(a, bar.redoButton);
		assertEquals("typed " + page, a.editor.getText().toString());
		// paint: the eraser
		shadowOf(tapMenu(a, a.topMenuController.scrollButtons)).performItemClick(2);
		settle(a);
		tapInWindow(a, bar.eraserButton);
		// Compares references: the eraser must be the strip's selected button after the tap.
		assertTrue(bar.selectedButton == bar.eraserButton);
		// handwriting: its label starts inside the mode strip, no ink on the strip's first column
		shadowOf(tapMenu(a, a.topMenuController.scrollButtons)).performItemClick(1);
		settle(a);
		View root = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		// Walks the strip's first column, at x = label[0], over the label's full height. Every
		// pixel must equal the one 2 px below the top, so nothing is drawn in that column. label
		// was recorded in keyboard mode, before the mode changes.
		for (int y = label[1]; y < label[1] + a.topMenuController.scrollButtons.getHeight(); y++)
			assertEquals(b.getPixel(label[0], label[1] + 2), b.getPixel(label[0], y));
	}

	@Test
	public void moveToFolderAndArchiveFavouriteTitleAndRecentPages() throws Exception {
		FiiNote a = start();
		TopMenuController m = a.topMenuController;
		String help = AppSettings.currentNote.id;
		// move to, notes/..., new notebook "Work"
		moveTo(a, 0);
		ListView places = dialog().getListView();
		shadowOf(places).performItemClick(places.getCount() - 1);
		((EditText) dialog().findViewById(R.id.editValue)).setText("Work");
		confirm();
		waitFor(() -> AppSettings.currentNote != null && NoteStorage.notesStore().find(help).folder.endsWith("Work") && AppSettings.currentNote.folder.endsWith("Work"));
		String work = NoteStorage.notesStore().find(help).folder;
		// Folder paths are stored with a "##" mark on each part. The current note follows the page
		// into the new notebook.
		assertEquals("##notes/##Work", work);
		assertEquals(work, AppSettings.currentNote.folder);

		// a new page goes into the folder picked from the list; the folder is then offered first
		shadowOf(tapMenu(a, m.otherButton)).performItemClick(2);
		waitFor(() -> AppSettings.currentNote != null && !help.equals(AppSettings.currentNote.id));
		a.handleKey(0, true); // the new page opens in the default mode (keyboard); the reading view
		String page = AppSettings.currentNote.id;
		moveTo(a, 0);
		// The places list now reads notes, Work, new notebook, so row 1 is Work.
		shadowOf(dialog().getListView()).performItemClick(1); // notes, Work, new notebook
		confirm();
		waitFor(() -> AppSettings.currentNote != null && work.equals(NoteStorage.notesStore().find(page).folder) && work.equals(AppSettings.currentNote.folder));
		assertEquals(work, NoteStorage.notesStore().find(page).folder);
		// recentMoveTo[0] holds the last destination. The move-to list then puts Work first, which
		// shifts archive/... to row 2 in the next call.
		assertEquals(work, AppSettings.load(a).recentMoveTo[0]);
		moveTo(a, 2); // Work, notes/..., archive/...
		shadowOf(dialog().getListView()).performItemClick(0); // the archive
		confirm();
		// The page leaves the notes store for the archive store, and its folder becomes
		// "##archive/##Work".
		waitFor(() -> AppSettings.currentNote != null && NoteStorage.archiveStore().find(page) != null && "##archive/##Work".equals(AppSettings.currentNote.folder));
		assertNull(NoteStorage.notesStore().find(page));
		assertEquals("##archive/##Work", AppSettings.currentNote.folder);

		// favourite: the star in the menu's icon row, then the third colour
		iconRow(tapMenu(a, m.otherButton)).findViewById(R.id.list_item_iv3).performClick();
		idle();
		topWindow(a).findViewById(R.id.fav_3).performClick();
		idle();
		assertEquals(3, NoteStorage.archiveStore().find(page).color);

		// the page's own part of the title bar (after the folder's name) opens the title editor
		int x = 0;
		// Scans x from 0 until the title bar accepts a down event there and reports state 1. If no
		// x qualifies, x ends at the width and the tap lands on the right edge.
		while (x < m.pageTitle.getWidth() && !(m.pageTitle.canPress(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 1, 0)) && m.pageTitle.getState() == 1))
			x++;
		tapAt(m.pageTitle, x, 50);
		((EditText) a.findViewById(R.id.titleText)).setText("Plans");
		a.findViewById(R.id.titleGou).performClick();
		idle();
		assertEquals("Plans", AppSettings.currentNote.getTitle());

		// holding the add button lists the recent pages: a tap opens one, holding one clears the list
		tapAt(m.addButton, 1, 600);
		ListView recent = (ListView) a.findViewById(R.id.recent_pages);
		assertEquals(1, recent.getCount());
		shadowOf(recent).performItemClick(0);
		waitFor(() -> AppSettings.currentNote != null && help.equals(AppSettings.currentNote.id));
		assertEquals(help, AppSettings.currentNote.id);
		tapAt(m.addButton, 1, 600);
		// The long click is sent straight to the listener with a null view. Confirming its prompt
		// sets recentPageIds to null.
		recent.getOnItemLongClickListener().onItemLongClick(recent, null, 0, 0);
		confirm();
		assertNull(AppSettings.load(a).recentPageIds);
	}

	@Test
	public void dateIconShowsThePageInfoUnderItsTitle() throws Exception {
		FiiNote a = start();
		String help = AppSettings.currentNote.id;
		shadowOf(tapMenu(a, a.topMenuController.otherButton)).performItemClick(2); // new page
		waitFor(() -> AppSettings.currentNote != null && !help.equals(AppSettings.currentNote.id) && AppSettings.currentNote.isLoaded());
		a.handleKey(1, true);
		idle();
		// The first line of the typed text is what the page-info dialog below must show as its
		// title.
		a.editor.onCreateInputConnection(new android.view.inputmethod.EditorInfo()).commitText("Groceries\nmilk", 1);
		idle();
		ListView menu = tapMenu(a, a.topMenuController.otherButton);
		iconRow(menu);
		// iconRow lays the menu out first, so getChildAt(9) is the date row; its list_item_iv4
		// opens the page info.
		menu.getChildAt(9).findViewById(R.id.list_item_iv4).performClick(); // the date row's icon
		idle();
		assertEquals("Groceries", shadowOf(dialog()).getTitle().toString());
	}

	@Test
	public void pageInfoNamesThePagesFolder() throws Exception {
		FiiNote a = start();
		String help = AppSettings.currentNote.id;
		moveTo(a, 0); // notes/..., a new notebook "Work"
		ListView places = dialog().getListView();
		shadowOf(places).performItemClick(places.getCount() - 1);
		((EditText) dialog().findViewById(R.id.editValue)).setText("Work");
		confirm();
		waitFor(() -> AppSettings.currentNote != null && NoteStorage.notesStore().find(help).folder.endsWith("Work") && AppSettings.currentNote.folder.endsWith("Work"));
		ListView menu = tapMenu(a, a.topMenuController.otherButton);
		iconRow(menu);
		menu.getChildAt(9).findViewById(R.id.list_item_iv4).performClick(); // the date row's icon
		idle();
		// The message starts with the notebook's plain name and a newline, not the stored
		// "##notes/##Work" path.
		assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Work\n"));
	}

	@Test
	public void moveOpenPageToTrash() throws Exception {
		FiiNote a = start();
		String id = AppSettings.currentNote.id;
		assertNotNull(NoteStorage.notesStore().find(id));
		// With no recent destinations, the move-to menu holds only its four fixed rows.
		AppSettings.load(a).recentMoveTo = null;

		// Opens the move-to menu directly, anchored on the decor view, without going through the
		// page menu.
		TopMenuController.showMoveToMenu(a.topMenuController, a.getWindow().getDecorView(), false);
		idle();
		ListView menu = list(topWindow(a));
		assertEquals(4, menu.getAdapter().getCount());
		shadowOf(menu).performItemClick(2); // notes/..., archive/..., trash/, duplicate
		idle();
		assertNull(NoteStorage.notesStore().find(id));
		assertNotNull(NoteStorage.storeFor(NoteStorage.FOLDER_TRASH).find(id));
	}

	/** Page menu, new page, then the text typed on it with the keyboard; the new page's id. */
	static String typeOnNewPage(FiiNote a, String text) throws InterruptedException {
		// The id of the page open before, so the wait can tell when the new page has become
		// current.
		String before = AppSettings.currentNote.id;
		shadowOf(tapMenu(a, a.topMenuController.otherButton)).performItemClick(2);
		waitFor(() -> AppSettings.currentNote != null && !before.equals(AppSettings.currentNote.id) && AppSettings.currentNote.isLoaded());
		a.handleKey(1, true);
		idle();
		// Inserts the text at the cursor as a keyboard would. The page is not saved explicitly
		// here.
		a.editor.onCreateInputConnection(new android.view.inputmethod.EditorInfo()).commitText(text, 1);
		idle();
		return AppSettings.currentNote.id;
	}

	@Test
	public void duplicateHoldsTheTextTypedJustBefore() throws Exception {
		FiiNote a = start();
		String id = typeOnNewPage(a, "beta plan");
		int pages = NoteStorage.notesStore().pageCount();
		// Row 3 is duplicate only while no recent destinations are listed, which holds on a fresh
		// install.
		moveTo(a, 3); // notes/..., archive/..., trash/, duplicate
		waitFor(() -> NoteStorage.notesStore().pageCount() == pages + 1);
		java.util.ArrayList<NoteEntry> all = new java.util.ArrayList<>();
		NoteStorage.notesStore().collectAll(all);
		// Skips the original by id and takes the first other entry titled "beta plan". get()
		// throws if the copy is missing.
		NoteEntry copy = all.stream().filter(e -> !e.id.equals(id) && "beta plan".equals(e.getTitle(true))).findFirst().get();
		assertEquals("beta plan", NoteItem.load(copy, 0, false, false).text.toString());
	}

	// the browser's to-do list (fiinote_find://n2), read in the background
	static BrowserActivity todoList() throws InterruptedException {
		// Opens the browser on a find URI and waits until its latest dialog has closed, by which
		// time the background reading is done.
		BrowserActivity b = Robolectric.buildActivity(BrowserActivity.class, new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("fiinote_find://n2"))).setup().get();
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		return b;
	}

	@Test
	public void aDuplicatedToDoPageIsInTheToDoList() throws Exception {
		FiiNote a = start();
		// Creates the entry directly in storage, bypassing the editor, with its folder and id
		// given by the store.
		NoteEntry ne = NoteStorage.notesStore().createNote(a, NoteStorage.FOLDER_ALL, null, 0);
		NoteItem page = new NoteItem(ne.folder, ne.id, null, null);
		// An object-replacement character covered by an ObjectSpan is what puts this page into the
		// to-do list the test reads.
		page.text.append("\ufffc call the bank");
		page.text.setSpan(new com.selrara.fiinote.text.ObjectSpan(0), 0, 1, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// The page is marked changed before saving, and save must report success.
		page.changed = true;
		assertTrue(page.save(a, true, true, true));
		// the to-do list's row opens the page, whose page menu duplicates it
		BrowserActivity b = todoList();
		// Clicks the list row that holds the page's id. The browser starts the editor, and the
		// captured intent builds it.
		b.pageList.performItemClick(null, b.pageAdapter.indexOfName(ne.id), 0);
		FiiNote e = Robolectric.buildActivity(FiiNote.class, shadowOf(b).getNextStartedActivity()).setup().get();
		// The extra currentMode check waits until the new editor has picked a mode.
		waitFor(() -> AppSettings.currentNote != null && ne.id.equals(AppSettings.currentNote.id) && AppSettings.currentNote.isLoaded() && e.currentMode != -1);
		int pages = NoteStorage.notesStore().pageCount();
		moveTo(e, 3); // notes/..., archive/..., trash/, duplicate
		waitFor(() -> NoteStorage.notesStore().pageCount() == pages + 1);
		b = todoList();
		// The list must hold exactly three rows: the notebook's header, the page and its copy.
		assertEquals(3, b.pageAdapter.getCount()); // the notebook's header, the page and its copy
	}

	@Test
	public void deletedUnsavedPageIsInTheTrash() throws Exception {
		FiiNote a = start();
		String id = typeOnNewPage(a, "gamma");
		shadowOf(tapMenu(a, a.topMenuController.otherButton)).performItemClick(4); // delete
		confirm();
		// The typed page is deleted without any save having been called, and it must still reach
		// the trash store.
		waitFor(() -> AppSettings.currentNote != null && !id.equals(AppSettings.currentNote.id));
		assertNull(NoteStorage.notesStore().find(id));
		assertNotNull(NoteStorage.trashStore().find(id));
	}

	@Test
	public void undoOnThePromptOfADeleteBringsThePageBack() throws Exception {
		FiiNote a = start();
		String id = AppSettings.currentNote.id, folder = AppSettings.currentNote.folder;
		shadowOf(tapMenu(a, a.topMenuController.otherButton)).performItemClick(4); // delete
		confirm();
		waitFor(() -> AppSettings.currentNote != null && !id.equals(AppSettings.currentNote.id));
		a.findViewById(R.id.cmd_ok_txt).performClick(); // "The page was moved to the trash", Undo
		waitFor(() -> AppSettings.currentNote != null && id.equals(AppSettings.currentNote.id));
		assertNull(NoteStorage.trashStore().find(id));
		// Undo puts the page back into its former folder in the notes store and opens it again.
		assertEquals(folder, NoteStorage.notesStore().find(id).folder);
		assertEquals(id, AppSettings.currentNote.id);
	}

	/** Page menu, delete, then the page opened in the trash as the trash's page list opens it. */
	static void openInTrash(FiiNote a, String id) throws InterruptedException {
		shadowOf(tapMenu(a, a.topMenuController.otherButton)).performItemClick(4);
		confirm();
		waitFor(() -> AppSettings.currentNote != null && !id.equals(AppSettings.currentNote.id));
		// Opens the deleted page in the trash the same way the trash's page list does.
		AppSettings.currentBook = NoteStorage.FOLDER_TRASH;
		a.openPage(NoteStorage.trashStore().find(id), 0L, -1, null, -1, false, true);
		waitFor(() -> AppSettings.currentNote != null && id.equals(AppSettings.currentNote.id));
	}

	@Test
	public void restoreAndMoveToTakeThePageOutOfTheTrashIntoItsNotebook() throws Exception {
		FiiNote a = start();
		String id = typeOnNewPage(a, "back again");
		openInTrash(a, id);
		// A tap 5 px into the restore text takes the page out of the trash, keeps it open and
		// leaves the trash book. Its typed text must survive the trip.
		tapAt(a.topMenuController.toolbarHelper.restoreText, 5, 50);
		waitFor(() -> NoteStorage.notesStore().find(id) != null && !NoteStorage.isTrashPath(AppSettings.currentBook));
		assertNull(NoteStorage.trashStore().find(id));
		assertEquals(id, AppSettings.currentNote.id);
		assertFalse(NoteStorage.isTrashPath(AppSettings.currentBook));
		assertEquals("back again", NoteItem.load(NoteStorage.notesStore().find(id), 0, false, false).text.toString());

		// the trash's page menu, move to, notes/..., the notebook
		openInTrash(a, id);
		// Trash menu row 1 is move to. Its list's row 0 is notes/..., and the dialog's row 0 is
		// the notebook.
		shadowOf(tapMenu(a, a.topMenuController.toolbarHelper.otherIcon)).performItemClick(1);
		shadowOf(list(topWindow(a))).performItemClick(0);
		idle();
		shadowOf(dialog().getListView()).performItemClick(0);
		confirm();
		waitFor(() -> NoteStorage.notesStore().find(id) != null && !NoteStorage.isTrashPath(AppSettings.currentBook));
		assertEquals(id, AppSettings.currentNote.id);
		assertFalse(NoteStorage.isTrashPath(AppSettings.currentBook));
	}

	@Test
	public void colourMarkAndDateStayAfterARestart() throws Exception {
		ActivityController<FiiNote> c = Robolectric.buildActivity(FiiNote.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		waitFor(() -> AppSettings.currentNote != null && AppSettings.currentNote.id != null && AppSettings.currentNote.isLoaded());
		FiiNote a = c.get();
		String id = AppSettings.currentNote.id;
		shadowOf(tapMenu(a, a.topMenuController.otherButton)).performItemClick(9); // the date row
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(2020, 2, 4);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		iconRow(tapMenu(a, a.topMenuController.otherButton)).findViewById(R.id.list_item_iv3).performClick();
		idle();
		topWindow(a).findViewById(R.id.fav_3).performClick();
		idle();
		// The activity is destroyed and currentNote cleared, so start has to load the page again
		// from storage.
		c.pause().stop().destroy();
		AppSettings.currentNote = null;
		FiiNote again = start();
		assertEquals(id, AppSettings.currentNote.id);
		assertEquals(3, NoteStorage.notesStore().find(id).color);
		// The reloaded bar's date fields, packed yyyymmdd with the zero-based month, must still
		// give 20200204.
		assertEquals(20200204, again.topMenuController.year * 10000 + again.topMenuController.month * 100 + again.topMenuController.day);
	}

	@Test
	public void historyOpensASavedRevisionThatRestoresOverThePage() throws Exception {
		ActivityController<FiiNote> c = Robolectric.buildActivity(FiiNote.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		waitFor(() -> AppSettings.currentNote != null && AppSettings.currentNote.id != null && AppSettings.currentNote.isLoaded());
		FiiNote a = c.get();
		String id = typeOnNewPage(a, "first draft");
		// Pausing the activity saves the page. Two pauses around the edit give two saves, so the
		// history holds an earlier revision.
		c.pause().resume(); // leaving the app saves the page
		a.editor.onCreateInputConnection(new android.view.inputmethod.EditorInfo()).commitText(" changed", 1);
		idle();
		c.pause().resume();
		// page menu, History: the saves before the last are listed; the newest opens in the viewer
		shadowOf(tapMenu(a, a.topMenuController.otherButton)).performItemClick(6);
		idle();
		ListView revisions = list(topWindow(a));
		shadowOf(revisions).performItemClick(revisions.getCount() - 1);
		Intent show = shadowOf(a).getNextStartedActivity();
		// The editor is stopped before the viewer starts, as when one activity covers another.
		c.pause().stop();
		ActivityController<FiiNoteViewer> vc = Robolectric.buildActivity(FiiNoteViewer.class, show).setup();
		assertEquals("first draft", vc.get().editor.getText().toString());
		// its menu's Restore puts it back on the page, and the editor shows it again
		vc.get().findViewById(R.id.menuBtn).performClick();
		// Row 0 of the viewer's menu is Restore. The viewer then starts an intent back to the
		// editor, which the editor receives through newIntent.
		shadowOf(list(topWindow(vc.get()))).performItemClick(0);
		Intent back = shadowOf(vc.get()).getNextStartedActivity();
		vc.pause();
		c.newIntent(back).restart().resume();
		// The restore is checked both in storage and in the editor's visible text.
		waitFor(() -> AppSettings.currentNote != null && id.equals(AppSettings.currentNote.id) && "first draft".equals(c.get().editor.getText().toString()));
		assertEquals("first draft", NoteItem.load(NoteStorage.notesStore().find(id), 0, false, false).text.toString());
		assertEquals("first draft", c.get().editor.getText().toString());
	}

	@Test
	public void aDamagedPagesHistoryButtonListsItsRevisions() throws Exception {
		ActivityController<FiiNote> c = Robolectric.buildActivity(FiiNote.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		waitFor(() -> AppSettings.currentNote != null && AppSettings.currentNote.id != null && AppSettings.currentNote.isLoaded());
		String id = typeOnNewPage(c.get(), "kept words");
		c.pause().resume();
		c.get().editor.onCreateInputConnection(new android.view.inputmethod.EditorInfo()).commitText(" more", 1);
		idle();
		c.pause().stop().destroy();
		// Replaces the page's file with three bytes, so the next launch cannot read it.
		java.nio.file.Files.write(new File(NoteItem.filePath(NoteStorage.notesStore().find(id).folder, id)).toPath(), new byte[] { 1, 2, 3 });
		// the app opens on the damaged page; its prompt's History lists the page as it was
		FiiNote a = Robolectric.buildActivity(FiiNote.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		// Waits until the damaged page's prompt is on screen. Its cancel button is the prompt's
		// History action.
		waitFor(() -> a.findViewById(R.id.cmd_cancel_txt) != null && a.findViewById(R.id.cmd_cancel_txt).isShown());
		a.findViewById(R.id.cmd_cancel_txt).performClick();
		shadowOf(list(topWindow(a))).performItemClick(0);
		// The revision file's path arrives in the SOURCE_FILE extra and is opened directly with
		// NoteItem.open.
		String revision = shadowOf(a).getNextStartedActivity().getStringExtra("SOURCE_FILE");
		assertEquals("kept words", NoteItem.open(null, id, new File(revision), 0, false, false).text.toString());
	}

	/**
	 * Collects EditTexts depth-first in child order, so the account dialog's first field comes
	 * before its second.
	 */
	static void editTexts(View v, List<EditText> out) {
		if (v instanceof EditText)
			out.add((EditText) v);
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				editTexts(((ViewGroup) v).getChildAt(i), out);
	}

	@Test
	public void synchronizeSignsInAndSendsThePagesThenSendsWhatChanged() throws Exception {
		// The sync server runs locally for this test and is stopped in the finally block.
		standin.SyncServer server = new standin.SyncServer();
		server.start();
		try {
			AppSettings.serverOverride = server.host();
			// Account and sync state are reset, so the wait below sees only the sync this test
			// starts.
			CloudAccount.reset(true);
			SyncState.current = null;
			server.addAccount("sam@example.com", "pw1");
			FiiNote a = start();
			String id = AppSettings.currentNote.id;
			// page menu, synchronize: the account dialog asks to sign in
			shadowOf(tapMenu(a, a.topMenuController.otherButton)).performItemClick(1);
			idle();
			List<EditText> fields = new java.util.ArrayList<EditText>();
			editTexts(dialog().getWindow().getDecorView(), fields);
			fields.get(0).setText("sam@example.com");
			fields.get(1).setText("pw1");
			// Clicks the button whose text is the sign-in string, wherever it sits in the dialog.
			for (View b : dialog().getWindow().getDecorView().getTouchables())
				if (b instanceof android.widget.Button && a.getString(R.string.signin).contentEquals(((android.widget.Button) b).getText()))
					b.performClick();
			waitFor(() -> SyncState.current != null && SyncState.current.done);
			// After signing in, the first sync uploads the open page, and the server's copy holds
			// its text.
			assertTrue(server.account("sam@example.com").notes.get(id).content.contains("Welcome to FiiNote"));
			// signed in, synchronize again sends the page just typed on
			a.handleKey(1, true);
			// Text appended straight to the editor must reach the server on the next synchronize.
			a.editor.getText().append("Sent again");
			idle();
			shadowOf(tapMenu(a, a.topMenuController.otherButton)).performItemClick(1);
			waitFor(() -> SyncState.current.done && server.account("sam@example.com").notes.get(id).content.contains("Sent again"));
			assertTrue(server.account("sam@example.com").notes.get(id).content.contains("Sent again"));
		} finally {
			// Releasing the dialog host and stopping the server keep them from leaking into later
			// tests, whatever the test's outcome.
			DialogHost.release();
			server.stop();
		}
	}

	@Test
	public void aPageDeletedFromThePageMenuIsSynchronizedAsInTheTrash() throws Exception {
		standin.SyncServer server = new standin.SyncServer();
		server.start();
		try {
			AppSettings.serverOverride = server.host();
			SyncState.current = null;
			server.addAccount("sue@example.com", "pw");
			FiiNote a = start();
			String id = AppSettings.currentNote.id;
			// Signs in without the dialog by feeding CloudAccount a login response built from the
			// address and the hex MD5 digest of the password.
			CloudAccount.getInstance().update(com.selrara.fiinote.sync.AccountResponse.login("sue@example.com", com.selrara.fiinote.widgets.Base64Encoder.toHex(java.security.MessageDigest.getInstance("MD5").digest("pw".getBytes("UTF-8"))), "", null), "sue@example.com");
			shadowOf(tapMenu(a, a.topMenuController.otherButton)).performItemClick(1); // synchronize
			waitFor(() -> SyncState.current != null && SyncState.current.done);
			dialog().cancel(); // the account dialog goes with back
			shadowOf(tapMenu(a, a.topMenuController.otherButton)).performItemClick(4); // delete
			confirm();
			waitFor(() -> AppSettings.currentNote != null && !id.equals(AppSettings.currentNote.id));
			shadowOf(tapMenu(a, a.topMenuController.otherButton)).performItemClick(1);
			// After the delete, the next sync must set bit 0x02 in the flags of the server's copy
			// of the page.
			waitFor(() -> SyncState.current.done && (server.account("sue@example.com").notes.get(id).flags & 0x02) != 0);
			assertEquals(0x02, server.account("sue@example.com").notes.get(id).flags & 0x02);
		} finally {
			DialogHost.release();
			server.stop();
		}
	}
}
