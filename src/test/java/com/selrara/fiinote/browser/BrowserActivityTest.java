/*
 * Robolectric tests of the page browser: the page list, selection, the move menu, sharing, colour
 * and date, the drawer's rows, search and tags. Each test starts from freshInstall, so storage and
 * settings left by another test are cleared. makePages writes pages as the editor saves them and
 * returns their ids in order. open builds the browser and idles the main looper. select
 * long-presses the first named row and taps the rest, and tap sends a down and an up. Many steps
 * hand the intent the browser started to a new FiiNote, with FinancialReportTest's helpers waiting
 * for background work or for the page to load. Rows of the move menu are reached by counting from
 * its end, so the number of recent folders listed above them does not matter.
 */
package com.selrara.fiinote.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.TimePicker;

import com.selrara.fiinote.R;
import com.selrara.fiinote.commonviews.PageEntry;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.leftmenu.LaunchItem;
import com.selrara.fiinote.leftmenu.QuickLaunchPanel;
import com.selrara.fiinote.storage.AlarmEntry;
import com.selrara.fiinote.storage.AlarmStore;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.BookHandle;
import com.selrara.fiinote.storage.StoragePaths;
import com.selrara.fiinote.widgets.ViewUtils;
import com.selrara.fiinote.storage.NoteEntry;
import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.storage.NoteStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {
	@Before
	public void mountStorage() {
		// Every test starts from an empty, mounted storage.
		freshInstall();
	}

	/** A fresh install in a new process: storage mounted and empty, the statics the last test left closed. */
	public static void freshInstall() {
		// Storage is mounted first, then the store is closed and the settings reset, and only then
		// are the folders deleted. The next init finds neither open statics nor files.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		NoteStorage.close(true);
		AppSettings.init();
		AppSettings.currentNote = null;
		StoragePaths.storageMode = -1;
		ViewUtils.deleteRecursive(new File(StoragePaths.externalRootPath));
		ViewUtils.deleteRecursive(StoragePaths.getHomeDir(null));
	}

	/** Storage as the editor's first start opens it, and pages made and saved as the editor does. */
	public static String[] makePages(String... texts) {
		// NoteStorage.init and the page saves need a context, so a bare activity is built as the
		// host.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		assertTrue(NoteStorage.init(host, true) <= 0);
		String[] ids = new String[texts.length];
		// n follows the order of the texts, so ids[i] is the page holding texts[i]. With no texts
		// the storage is still opened and an empty array comes back.
		int n = 0;
		for (String text : texts) {
			NoteEntry ne = NoteStorage.notesStore().createNote(host, NoteStorage.FOLDER_ALL, null, 0);
			NoteItem page = new NoteItem(ne.folder, ne.id, null, null);
			page.text.append(text);
			page.changed = true;
			assertTrue(page.save(host, true, true, true));
			ids[n++] = ne.id;
		}
		return ids;
	}

	static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// The up comes 50 ms after the down at the same point, which is read as a tap and not a
		// long press.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		// The idle runs the click handlers the touch posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The values are adapter positions and not ids. Null rows and rows that are not pages are
	 * skipped, so callers can index pages directly.
	 */
	static ArrayList<Integer> pageRows(BrowserActivity a) {
		ArrayList<Integer> rows = new ArrayList<Integer>();
		for (int i = 0; i < a.pageAdapter.getCount(); i++) {
			PageEntry e = a.pageAdapter.getPage(i);
			if (e != null && e.isPage())
				rows.add(i);
		}
		return rows;
	}

	@Test
	public void listOpenSelectAndDeletePages() throws Exception {
		makePages("alpha", "beta", "gamma");
		BrowserActivity a = Robolectric.buildActivity(BrowserActivity.class, new Intent()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// With pages saved, the browser is not locked. The first-start test shows the other case.
		assertEquals(0, a.lockState);
		ArrayList<Integer> rows = pageRows(a);
		// The message shows the adapter's full row count if fewer than three page rows appear.
		assertTrue("pages listed: " + a.pageAdapter.getCount(), rows.size() == 3);

		// select two pages and delete them (the move menu's last row)
		String first = a.pageAdapter.getPage(rows.get(0)).name, second = a.pageAdapter.getPage(rows.get(1)).name;
		select(a, first, second);
		assertTrue(a.selectMode);
		assertEquals(2, a.pageAdapter.getCheckedNames().length);
		tap(a.findViewById(R.id.menuDel));
		// The move menu's row count is read at run time because its last row, delete, sits after a
		// varying number of folder rows.
		int n = a.contextMenuHelper.listView.getAdapter().getCount();
		a.contextMenuHelper.listView.performItemClick(null, n - 1, 0);
		// The deletion finishes in the background, so the test waits before checking the list.
		FinancialReportTest.await();
		assertTrue(!a.selectMode);
		assertEquals(rows.size() - 2, pageRows(a).size());
		for (int r : pageRows(a))
			assertTrue(!a.pageAdapter.getPage(r).name.equals(first) && !a.pageAdapter.getPage(r).name.equals(second));

		// a tap on a page opens it in the editor
		int row = pageRows(a).get(0);
		String id = a.pageAdapter.getPage(row).name;
		// The tapped page is written as the settings' current page before the editor starts, and
		// the start is marked with RUN_SELF.
		a.pageList.performItemClick(null, row, 0);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(FiiNote.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("RUN_SELF", false));
		assertEquals(id, AppSettings.load(a).currentPage);
	}

	@Test
	public void aSearchHitOpensItsPageAfterTheEditorEnded() throws Exception {
		// The editor is started and then destroyed before the browser opens. The page made in
		// between is therefore not the shown one, and opening it proves the hit was followed.
		ActivityController<FiiNote> first = Robolectric.buildActivity(FiiNote.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		FinancialReportTest.awaitPage(first, null);
		String shown = AppSettings.currentNote.id;
		String alpha = makePages("Alpha apples")[0];
		first.pause().stop().destroy();
		// The browser is opened by a find URI, so it starts in search mode on that query.
		BrowserActivity a = Robolectric.buildActivity(BrowserActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("fiinote_find://n0_alpha"))).setup().get();
		FinancialReportTest.await();
		a.pageList.performItemClick(null, a.pageAdapter.indexOfName(alpha), 0);
		FinancialReportTest.awaitPage(Robolectric.buildActivity(FiiNote.class, shadowOf(a).getNextStartedActivity()).setup(), shown);
		// The page that became current is the search hit and not the page the editor showed
		// before.
		assertEquals(alpha, AppSettings.currentNote.id);
	}

	@Test
	public void aReminderRowOfTheCalendarListOpensItsAlarmPanel() throws Exception {
		// With no texts, makePages only opens the storage the alarms are saved into.
		makePages();
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, 2);
		c.set(Calendar.HOUR_OF_DAY, 8);
		// Both alarms fall two days ahead, at 8:00 and at 9:40. The first keeps the current
		// minute.
		AlarmStore.getInstance().save(host, new AlarmEntry(c, false, 60, true, false, false));
		c.set(Calendar.HOUR_OF_DAY, 9);
		c.set(Calendar.MINUTE, 40);
		AlarmStore.getInstance().save(host, new AlarmEntry(c, false, 60, true, false, false));
		BrowserActivity a = Robolectric.buildActivity(BrowserActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("fiinote_find://n6"))).setup().get();
		FinancialReportTest.await();
		int row = 0;
		// Rows without a reminder are passed over, and so is the 8 o'clock one, so the row tapped
		// is the 9:40 alarm.
		while (a.pageAdapter.getPage(row) == null || a.pageAdapter.getPage(row).reminder == null || a.pageAdapter.getPage(row).reminder.hour != 9)
			row++;
		a.pageList.performItemClick(null, row, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// The tap slides in the alarm panel, and its time picker is filled from that alarm.
		assertTrue(a.pageScrollFrame.isOpen());
		TimePicker time = (TimePicker) a.pageScrollFrame.findViewById(R.id.alarm_time);
		assertEquals(9, (int) time.getCurrentHour());
		assertEquals(40, (int) time.getCurrentMinute());
	}

	@Test
	public void aSearchHitOpensItsPageWithTheWordsFound() throws Exception {
		String id = makePages("Shopping list: bread, apples")[0];
		BrowserActivity a = Robolectric.buildActivity(BrowserActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("fiinote_find://n0_apples"))).setup().get();
		FinancialReportTest.await();
		a.pageList.performItemClick(null, a.pageAdapter.indexOfName(id), 0);
		ActivityController<FiiNote> c = Robolectric.buildActivity(FiiNote.class, shadowOf(a).getNextStartedActivity()).setup();
		FinancialReportTest.awaitPage(c, null);
		String text = c.get().editor.getText().toString();
		// The selection covers the searched word. For the text "Shopping list: bread, apples"
		// alone it runs from 22 to 28.
		assertEquals(text.indexOf("apples"), c.get().editor.getSelectionStart());
		assertEquals(text.indexOf("apples") + 6, c.get().editor.getSelectionEnd());
	}

	@Test
	public void aSearchHitOnThePageAlreadyOpenFindsItsWordsThere() throws Exception {
		String id = makePages("Shopping list: bread, apples")[0];
		BrowserActivity a = open();
		a.pageList.performItemClick(null, a.pageAdapter.indexOfName(id), 0);
		ActivityController<FiiNote> c = Robolectric.buildActivity(FiiNote.class, shadowOf(a).getNextStartedActivity()).setup();
		FinancialReportTest.awaitPage(c, null);
		// the editor's drawer lists the notes in the browser, the editor staying open below it
		c.get().drawerController.setExpanded(true);
		// The panel's first child is the folder list, and its row 0 opens the browser from the
		// editor.
		android.widget.ListView folders = (android.widget.ListView) ((ViewGroup) c.get().categoryManager.panel).getChildAt(0);
		folders.performItemClick(null, 0, 0);
		// The editor is only paused and stopped, not destroyed, so the search hit must reach the
		// same activity.
		c.pause().stop();
		a = Robolectric.buildActivity(BrowserActivity.class, shadowOf(c.get()).getNextStartedActivity()).setup().get();
		search(a, "apples");
		a.pageList.performItemClick(null, a.pageAdapter.indexOfName(id), 0);
		// newIntent delivers the hit to the editor that is still alive, then restarts and resumes
		// it, as returning from the browser does.
		c.newIntent(shadowOf(a).getNextStartedActivity()).restart().resume();
		FinancialReportTest.awaitPage(c, null);
		String text = c.get().editor.getText().toString();
		assertEquals(text.indexOf("apples"), c.get().editor.getSelectionStart());
		assertEquals(text.indexOf("apples") + 6, c.get().editor.getSelectionEnd());
	}

	/** Types into the browser's search field and submits it from the keyboard, then waits for the results. */
	static void search(BrowserActivity a, String text) throws InterruptedException {
		a.searchEdit.setText(text);
		a.searchEdit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Dialog d = ShadowDialog.getLatestDialog();
		// The loop waits while the latest dialog is showing. When the search shows no dialog, it
		// ends at once. The limit is 120 s.
		for (int i = 0; i < 2400 && d != null && d.isShowing(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void searchByTextListsTheHitsAndNoMatchNothing() throws Exception {
		makePages("shopping list", "meeting notes", "shopping again");
		BrowserActivity a = Robolectric.buildActivity(BrowserActivity.class, new Intent()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		tap(a.findViewById(R.id.menuFind));
		assertEquals(View.VISIBLE, a.searchEdit.getVisibility());
		search(a, "Shopping");
		assertEquals(0, a.pageType);
		// Both pages with "shopping" in lower case match "Shopping", so case is not compared.
		assertEquals(2, pageRows(a).size());
		search(a, "zebra");
		// A word on no page leaves no page rows.
		assertEquals(0, pageRows(a).size());
	}

	// the dialog the button opened, with its name field filled in and OK pressed
	static void answer(int nameField, String name) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) d.findViewById(nameField)).setText(name);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void newNotebookAndFolderByName() throws Exception {
		makePages("alpha");
		BrowserActivity a = Robolectric.buildActivity(BrowserActivity.class, new Intent()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		BookHandle notes = NoteStorage.notesStore();

		// The info3 button opens the new-folder dialog.
		a.findViewById(R.id.info3).performClick();
		answer(R.id.editValue, "Work");
		assertTrue(notes.folders.containsKey("##Work"));
		// The folder is stored under its name prefixed with "##", and the browser moves to it
		// inside the notes store.
		assertEquals("##notes/##Work", a.currentKey);
		// an empty name takes the default name, a second time a numbered one
		a.findViewById(R.id.info3).performClick();
		// A name of one space and an empty name both take the default name. The second one gets "
		// 2" added because the first already exists.
		answer(R.id.editValue, " ");
		a.findViewById(R.id.info3).performClick();
		answer(R.id.editValue, "");
		String def = a.getString(R.string.new_folder);
		assertTrue(notes.folders.containsKey("##" + def) && notes.folders.containsKey("##" + def + " 2"));

		// This button opens the new-book dialog, which has its own name field.
		a.findViewById(R.id.browser_add_another).performClick();
		// a fresh install has no saved template: the book gets the plain look and the default colour
		answer(R.id.name, "Diary");
		assertTrue(notes.folders.containsKey("##Diary"));
		assertEquals(null, notes.folders.get("##Diary").template);
		assertEquals(0, notes.folders.get("##Diary").color);
		// a store's own name is refused
		int n = notes.folders.size();
		a.findViewById(R.id.browser_add_another).performClick();
		answer(R.id.name, a.getString(R.string.trashbox_db));
		assertEquals(n, notes.folders.size());
		// The folder count stays the same and a toast explains the refusal.
		assertEquals(a.getString(R.string.prompt_reserved_name), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void newFolderButtonRefusesAReservedName() throws Exception {
		makePages("alpha");
		BrowserActivity a = open();
		a.findViewById(R.id.info3).performClick();
		answer(R.id.editValue, a.getString(R.string.trashbox_db));
		// The reserved name is checked before any folder is made, and nothing under it appears.
		assertTrue(!NoteStorage.notesStore().folders.containsKey("##" + a.getString(R.string.trashbox_db)));
		assertEquals(a.getString(R.string.prompt_reserved_name), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void newPageButtonPutsThePageInTheListedFolder() throws Exception {
		makePages("alpha");
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		assertTrue(NoteStorage.notesStore().createBook(host, "##Work", 0, null));
		// The book is stored as the last expanded folder, so the browser opens on it and a new
		// page goes there.
		AppSettings.setLastExpandFolder("##notes/##Work");
		BrowserActivity a = open();
		// The createday button starts the editor on a new page.
		tap(a.findViewById(R.id.createday));
		Robolectric.buildActivity(FiiNote.class, shadowOf(a).getNextStartedActivity()).setup();
		// The loop polls up to 120 s until the new page is current and loaded.
		for (int i = 0; i < 2400 && !(AppSettings.currentNote != null && AppSettings.currentNote.isLoaded()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// The new page's entry sits in the folder the browser listed.
		assertEquals("##notes/##Work", NoteStorage.notesStore().find(AppSettings.currentNote.id).folder);
		// the book stays current: the next new page or shared text goes there too
		assertEquals("##Work", AppSettings.load(a).getCurrentBookName());
	}

	@Test
	public void pagePickerToolbarMakesAFolder() throws Exception {
		makePages("alpha");
		// ACTION_PICK opens the browser as a page picker. Its toolbar still offers the new-folder
		// button.
		BrowserActivity a = Robolectric.buildActivity(BrowserActivity.class, new Intent(Intent.ACTION_PICK)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		View newFolder = a.findViewById(R.id.info3);
		assertTrue(newFolder.isShown());
		newFolder.performClick();
		answer(R.id.editValue, "Trips");
		assertTrue(NoteStorage.notesStore().folders.containsKey("##Trips"));
		assertEquals("##notes/##Trips", a.currentKey);
	}

	@Test
	public void alarmSoundPickedInTheBrowserIsTheAlarmsSound() throws Exception {
		makePages("alpha");
		BrowserActivity a = open();
		ArrayList<LaunchItem> strip = new ArrayList<LaunchItem>();
		strip.add(new LaunchItem());
		strip.get(0).type = 6; // the page alarm
		// The strip is saved before the menu opens, so its only button is the page alarm.
		QuickLaunchPanel.saveLaunchItems(a, strip);
		tap(a.findViewById(R.id.menuOther));
		((ViewGroup) a.findViewById(R.id.ql_scroll_root)).getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The sound button starts a file picker for a result. The result is then fed back as if a
		// file had been chosen.
		a.findViewById(R.id.alarm_sound).performClick();
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", "/sdcard/Music/bell.mp3"));
		shadowOf(Looper.getMainLooper()).idle();
		// The button shows only the file name, while the full path is kept for the alarm.
		assertEquals("bell.mp3", ((TextView) a.findViewById(R.id.alarm_sound)).getText().toString());
		a.findViewById(R.id.alarm_ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlarmEntry[] all = AlarmStore.getInstance().getAll();
		// The alarm just saved is the last in the store and carries the full path.
		assertEquals("/sdcard/Music/bell.mp3", all[all.length - 1].sound);
	}

	@Test
	public void shareFromTheStripSendsTheSelectedPage() throws Exception {
		String[] ids = makePages("alpha", "beta");
		BrowserActivity a = open();
		ArrayList<LaunchItem> strip = new ArrayList<LaunchItem>();
		strip.add(new LaunchItem());
		strip.get(0).type = 12; // share
		QuickLaunchPanel.saveLaunchItems(a, strip);
		// Only the second page is selected, so the shared text must be that page's.
		select(a, ids[1]);
		tap(a.findViewById(R.id.menuOther));
		((ViewGroup) a.findViewById(R.id.ql_scroll_root)).getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// image, file, PDF: the file
		((android.widget.ListView) shadowOf(a.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 1, 0);
		// The chooser starts once the share work is done, so the test polls for it for up to 120
		// s.
		Intent chooser = null;
		for (int i = 0; i < 2400 && (chooser = shadowOf(a).getNextStartedActivity()) == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// The intent wrapped by the chooser carries the page's words as EXTRA_TEXT.
		assertEquals("beta", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
	}

	static BrowserActivity open() {
		BrowserActivity a = Robolectric.buildActivity(BrowserActivity.class, new Intent()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	// a long press on the first named page's row (select mode, that row ticked), then taps on the others
	static void select(BrowserActivity a, String... names) {
		// getChildAt counts only the visible rows, so the first visible position is subtracted
		// from the adapter index.
		View row = a.pageList.getChildAt(a.pageAdapter.indexOfName(names[0]) - a.pageList.getFirstVisiblePosition());
		// The press lands at the row's centre.
		float x = a.pageList.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		a.pageList.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// One second of looper time passes between down and up, so the long-press fires and starts
		// select mode with this row ticked.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		a.pageList.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		// In select mode a click on a row toggles its tick.
		for (int i = 1; i < names.length; i++)
			a.pageList.performItemClick(null, a.pageAdapter.indexOfName(names[i]), 0);
	}

	@Test
	public void pagesSelectedShareAsOnePdf() throws Exception {
		String[] ids = makePages("alpha", "beta");
		BrowserActivity a = open();
		select(a, ids[0], ids[1]);
		tap(a.findViewById(R.id.menuShare));
		// image, file, PDF: the PDF
		((android.widget.ListView) shadowOf(a.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 2, 0);
		Intent chooser = null;
		for (int i = 0; i < 2400 && (chooser = shadowOf(a).getNextStartedActivity()) == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// The PDF is sent as one stream.
		android.net.Uri pdf = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
		// The bytes are read as ISO-8859-1, so each byte maps to one character. "/Count 2 " is the
		// PDF page tree's count, one page per selected page.
		assertTrue(new String(java.nio.file.Files.readAllBytes(new File(pdf.getPath()).toPath()), "ISO-8859-1").contains("/Count 2 "));
	}

	@Test
	public void pagesSelectedShareAsAnImageEach() throws Exception {
		String[] ids = makePages("alpha", "beta");
		BrowserActivity a = open();
		select(a, ids[0], ids[1]);
		tap(a.findViewById(R.id.menuShare));
		((android.widget.ListView) shadowOf(a.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 0, 0);
		Intent chooser = null;
		for (int i = 0; i < 2400 && (chooser = shadowOf(a).getNextStartedActivity()) == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// The image share sends one stream per selected page: two pages give two images.
		assertEquals(2, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
	}

	@Test
	public void pagesSelectedShareAsFileGoOutTogetherWithTheirAttachedFiles() throws Exception {
		String[] ids = makePages("alpha", "beta");
		// a page with no words, a text file attached to it
		NoteEntry ne = NoteStorage.notesStore().createNote(org.robolectric.RuntimeEnvironment.getApplication(), NoteStorage.FOLDER_ALL, null, 0);
		NoteItem page = new NoteItem(ne.folder, ne.id, null, null);
		// The attachment file is written into the page's attachment folder, and an item naming it
		// is placed on the page's layer at 10,10 with size 48 by 48.
		new File(page.getAttachDir()).mkdirs();
		java.nio.file.Files.write(new File(page.getAttachDir(), "agenda.txt").toPath(), "agenda".getBytes("UTF-8"));
		page.layer.addItem(new com.selrara.fiinote.model.AttachmentItem("agenda.txt", 10, 10, 48, 48));
		page.changed = true;
		assertTrue(page.save(org.robolectric.RuntimeEnvironment.getApplication(), true, true, true));
		BrowserActivity a = open();
		select(a, ids[0], ids[1], ne.id);
		tap(a.findViewById(R.id.menuShare));
		// image, file, PDF: the file; its preview's send button sends the pages
		((android.widget.ListView) shadowOf(a.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 1, 0);
		// The file choice first shows a preview dialog. The loop waits up to 120 s until it holds
		// the send button.
		for (int i = 0; i < 2400 && (ShadowDialog.getLatestDialog() == null || ShadowDialog.getLatestDialog().findViewById(R.id.result_send) == null); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		ShadowDialog.getLatestDialog().findViewById(R.id.result_send).performClick();
		Intent chooser = null;
		for (int i = 0; i < 2400 && (chooser = shadowOf(a).getNextStartedActivity()) == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		String sent = "";
		for (Uri uri : send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM))
			sent += new String(java.nio.file.Files.readAllBytes(new File(uri.getPath()).toPath()), "UTF-8");
		// The streams are read and joined, so the check finds the words of both pages and the
		// attached file across four files.
		assertTrue(sent, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size() == 4 && sent.contains("alpha") && sent.contains("beta") && sent.contains("agenda"));
		// The subject is built from the pages and must not contain the word null.
		assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT), !send.getStringExtra(Intent.EXTRA_SUBJECT).contains("null"));
	}

	@Test
	public void selectedPagesTakeAColourADateAndANewTitle() throws Exception {
		makePages("alpha", "beta", "gamma");
		BrowserActivity a = open();
		BookHandle notes = NoteStorage.notesStore();
		String[] ids = new String[3];
		// The ids are taken in list order, so ids[i] is the i-th page row.
		for (int i = 0; i < 3; i++)
			ids[i] = a.pageAdapter.getPage(pageRows(a).get(i)).name;

		// the colour row's second button is the first pen colour
		select(a, ids[0], ids[1]);
		tap(a.findViewById(R.id.menuHighlight));
		ViewGroup colours = (ViewGroup) shadowOf(a.getApplication()).getLatestPopupWindow().getContentView();
		// Child 1 of the colour row is the first pen colour, so the entries get colour 1.
		colours.getChildAt(1).performClick();
		assertTrue(!a.selectMode);
		assertEquals(1, notes.find(ids[0]).color);
		assertEquals(1, notes.find(ids[1]).color);
		// The page left out of the selection keeps colour 0.
		assertEquals(0, notes.find(ids[2]).color);
		// the row's last button, the full picker: the colour picked marks the page with the nearest pen colour
		select(a, ids[2]);
		tap(a.findViewById(R.id.menuHighlight));
		colours = (ViewGroup) shadowOf(a.getApplication()).getLatestPopupWindow().getContentView();
		// The last child opens the full colour picker.
		colours.getChildAt(colours.getChildCount() - 1).performClick();
		((ViewGroup) ((ViewGroup) a.findViewById(R.id.cp_swatches)).getChildAt(0)).getChildAt(3).performClick(); // 0xFF259B24
		// Going back closes the picker, and only then is the chosen colour applied to the page.
		a.pageScrollFrame.goBack();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, notes.find(ids[2]).color); // green
		a.pageList.draw(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)));

		select(a, ids[2]);
		Calendar day = dateByPicker(a, () -> notes.find(ids[2]));
		assertEquals(2020, day.get(Calendar.YEAR));
		// Calendar months start at 0, so 4 is May.
		assertEquals(4, day.get(Calendar.MONTH));
		assertEquals(17, day.get(Calendar.DAY_OF_MONTH));

		// rename: one page selected, the title dialog
		a.exitSelectMode();
		select(a, ids[1]);
		// With one page selected, this button opens the title dialog.
		tap(a.findViewById(R.id.menuOther2));
		answer(R.id.editValue, "Shopping list");
		// getTitle(false) returns the title just typed.
		assertEquals("Shopping list", notes.find(ids[1]).getTitle(false));
	}

	@Test
	public void aColourGivenInTheBrowserStaysAfterThePageIsEdited() throws Exception {
		String[] ids = makePages("alpha", "beta");
		BrowserActivity a = open();
		select(a, ids[0]);
		tap(a.findViewById(R.id.menuHighlight));
		((ViewGroup) shadowOf(a.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(2).performClick();
		// The page coloured through child 2 is opened in the editor.
		a.pageList.performItemClick(null, a.pageAdapter.indexOfName(ids[0]), 0);
		ActivityController<FiiNote> c = Robolectric.buildActivity(FiiNote.class, shadowOf(a).getNextStartedActivity()).setup();
		FinancialReportTest.awaitPage(c, null);
		c.get().handleKey(1, true);
		c.get().editor.getText().append(" more");
		c.pause();
		// The saved text carries the edit.
		assertEquals("alpha more", NoteItem.load(NoteStorage.notesStore().find(ids[0]), -1, false, false).text.toString());
		// The colour set in the browser survives the editor's save.
		assertEquals(2, NoteStorage.notesStore().find(ids[0]).color);
	}

	@Test
	public void selectedPagesMoveToAFolderAndToTheArchive() throws Exception {
		makePages("alpha", "beta", "gamma");
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		assertTrue(NoteStorage.notesStore().createBook(host, "##Work", 0, null));
		BrowserActivity a = open();
		String first = a.pageAdapter.getPage(pageRows(a).get(0)).name, second = a.pageAdapter.getPage(pageRows(a).get(1)).name;

		// the move menu: recent folders, the notes, the archive, delete
		select(a, first);
		tap(a.findViewById(R.id.menuDel));
		// The move menu's first row is the recent folder Work.
		a.contextMenuHelper.listView.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("##notes/##Work", NoteStorage.notesStore().find(first).folder);

		select(a, second);
		tap(a.findViewById(R.id.menuDel));
		int n = a.contextMenuHelper.listView.getAdapter().getCount();
		// The second row from the end is the archive.
		a.contextMenuHelper.listView.performItemClick(null, n - 2, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, NoteStorage.notesStore().find(second));
		assertTrue(NoteStorage.archiveStore().find(second) != null);
		// The page's file is written under its archive folder, not only listed there.
		assertTrue(new File(NoteItem.filePath(NoteStorage.archiveStore().find(second).folder, second)).isFile());
		// The archived page leaves the notes list.
		assertEquals(-1, a.pageAdapter.indexOfName(second));
	}

	// the selection's date button, 17 May 2020 in the picker; the page's date then
	private static Calendar dateByPicker(BrowserActivity a, java.util.function.Supplier<NoteEntry> page) {
		// In select mode this button opens the date picker for the selected pages.
		tap(a.findViewById(R.id.menuShare2));
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Month 4 is May, since the picker's months start at 0.
		picker.updateDate(2020, 4, 17);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Calendar day = Calendar.getInstance();
		// The chosen day is stored as the page's modified time.
		day.setTimeInMillis(page.get().modified);
		return day;
	}

	@Test
	public void archivedPagesFoundBySearchAreReDatedMarkedMovedAndDeleted() throws Exception {
		String[] ids = makePages("shopping list", "shopping again");
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// Both pages are in the archive before the browser opens, yet the search still lists them.
		assertTrue(NoteStorage.moveNotes(host, ids, NoteStorage.notesStore(), "##archive/"));
		BrowserActivity a = open();
		tap(a.findViewById(R.id.menuFind));
		search(a, "shopping");
		assertEquals(2, pageRows(a).size());

		select(a, ids[0]);
		Calendar day = dateByPicker(a, () -> NoteStorage.archiveStore().find(ids[0]));
		assertEquals(2020, day.get(Calendar.YEAR));

		// the full colour picker marks it with the nearest pen colour
		a.exitSelectMode();
		select(a, ids[0]);
		tap(a.findViewById(R.id.menuHighlight));
		ViewGroup colours = (ViewGroup) shadowOf(a.getApplication()).getLatestPopupWindow().getContentView();
		colours.getChildAt(colours.getChildCount() - 1).performClick();
		((ViewGroup) ((ViewGroup) a.findViewById(R.id.cp_swatches)).getChildAt(0)).getChildAt(3).performClick(); // 0xFF259B24
		a.pageScrollFrame.goBack();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, NoteStorage.archiveStore().find(ids[0]).color);

		// the move menu's notes row takes it out of the archive
		select(a, ids[0]);
		tap(a.findViewById(R.id.menuDel));
		// The third row from the end takes the page back into the notes.
		a.contextMenuHelper.listView.performItemClick(null, a.contextMenuHelper.listView.getAdapter().getCount() - 3, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, NoteStorage.archiveStore().find(ids[0]));
		assertTrue(NoteStorage.notesStore().find(ids[0]) != null);
		// and its last row sends the other one to the trash
		select(a, ids[1]);
		tap(a.findViewById(R.id.menuDel));
		// The last row sends the page to the trash, which finishes in the background.
		a.contextMenuHelper.listView.performItemClick(null, a.contextMenuHelper.listView.getAdapter().getCount() - 1, 0);
		FinancialReportTest.await();
		assertTrue(NoteStorage.trashStore().find(ids[1]) != null);
	}

	// the first page row dragged by its handle onto the third; the name of the page moved
	static String dragFirstToThird(BrowserActivity a) {
		ArrayList<Integer> rows = pageRows(a);
		String moved = a.pageAdapter.getPage(rows.get(0)).name;
		View from = a.pageList.getChildAt(rows.get(0) - a.pageList.getFirstVisiblePosition());
		View to = a.pageList.getChildAt(rows.get(2) - a.pageList.getFirstVisiblePosition());
		// A press at x = 10 lands near the row's left edge. The drag runs from the centre of the
		// first row to the centre of the third.
		float x = 10, y0 = from.getTop() + from.getHeight() / 2f, y1 = to.getTop() + to.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		a.pageList.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
		// Four moves each cover a quarter of the way. For example, with y0 = 40 and y1 = 200 they
		// reach 80, 120, 160 and 200.
		for (int i = 1; i <= 4; i++)
			a.pageList.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y0 + (y1 - y0) * i / 4, 0));
		a.pageList.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y1, 0));
		shadowOf(Looper.getMainLooper()).idle();
		// The dragged page now sits at the position the third row had.
		assertEquals(moved, a.pageAdapter.getPage(rows.get(2)).name);
		return moved;
	}

	@Test
	public void draggingARowByItsHandleReordersThePages() throws Exception {
		makePages("alpha", "beta", "gamma");
		String moved = dragFirstToThird(open());
		// the order is kept: the browser lists it so the next time
		BrowserActivity again = open();
		assertEquals(moved, again.pageAdapter.getPage(pageRows(again).get(2)).name);
	}

	@Test
	public void draggingARowInTheArchiveReordersItsPages() throws Exception {
		String[] ids = makePages("alpha", "beta", "gamma");
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		assertTrue(NoteStorage.moveNotes(host, ids, NoteStorage.notesStore(), "##archive/"));
		// The archive's all-pages folder is set as the last expanded one, so the browser opens
		// there.
		AppSettings.setLastExpandFolder("##archive/##all");
		String moved = dragFirstToThird(open());
		BrowserActivity again = open();
		// The new browser is still in the archive after the drag.
		assertEquals("##archive/##all", again.currentKey);
		assertEquals(moved, again.pageAdapter.getPage(pageRows(again).get(2)).name);
	}

	@Test
	public void aLeftSwipeOnTheListReadsItAgainAndShowsIt() throws Exception {
		makePages("alpha");
		BrowserActivity a = open();
		// The second page is written after the browser has read its list, so only a fresh read
		// shows it.
		makePages("beta");
		long t = SystemClock.uptimeMillis();
		a.pageList.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
		for (int i = 1; i <= 4; i++)
			a.pageList.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 300 - 70 * i, 100, 0));
		a.pageList.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, 100, 0));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertEquals(2, pageRows(a).size());
		// After the swipe the frame settles back at its resting scroll.
		assertEquals(a.pageScrollFrame.getRestingScrollX(), a.pageScrollFrame.getScrollX());
	}

	@Test
	public void beforeTheFirstStartTheEditorTakesOver() {
		// No storage was opened on this fresh install, so the browser is locked and hands over to
		// the editor.
		BrowserActivity a = Robolectric.buildActivity(BrowserActivity.class, new Intent()).setup().get();
		assertTrue(a.lockState != 0);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(FiiNote.class.getName(), next.getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void deleteInTheTrashRemovesThePageForGood() throws Exception {
		String[] ids = makePages("alpha", "beta");
		BrowserActivity a = open();
		select(a, ids[0]);
		tap(a.findViewById(R.id.menuDel));
		a.contextMenuHelper.listView.performItemClick(null, a.contextMenuHelper.listView.getAdapter().getCount() - 1, 0);
		FinancialReportTest.await();
		assertTrue(NoteStorage.trashStore().find(ids[0]) != null);
		// A page in the trash keeps its own folder on disk, which the final delete must remove.
		File dir = new File(NoteItem.dirPath(NoteStorage.trashStore().find(ids[0]).folder, ids[0]));
		assertTrue(dir.isDirectory());

		// the drawer's Trash row, the page selected there, the move menu's delete, then yes
		tap(a.findViewById(R.id.menuCategory));
		((android.widget.ListView) a.categoryPanel.anchorView).performItemClick(null, a.categoryPanel.list.length - 1, 0);
		// The drawer's last row opens the trash.
		shadowOf(Looper.getMainLooper()).idle();
		select(a, ids[0]);
		tap(a.findViewById(R.id.menuDel));
		a.contextMenuHelper.listView.performItemClick(null, a.contextMenuHelper.listView.getAdapter().getCount() - 1, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// The positive button confirms deleting for good.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		FinancialReportTest.await();
		assertEquals(null, NoteStorage.trashStore().find(ids[0]));
		// Deleting for good removes the page's folder.
		assertTrue(!dir.exists());
		assertEquals(-1, a.pageAdapter.indexOfName(ids[0]));
		// The other page is left in the notes.
		assertTrue(NoteStorage.notesStore().find(ids[1]) != null);
	}

	@Test
	public void deletingTheListedFolderFromTheDrawerTakesItsPagesFromTheList() throws Exception {
		String[] ids = makePages("alpha", "beta");
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		assertTrue(NoteStorage.notesStore().createBook(host, "##Work", 0, null));
		assertTrue(NoteStorage.moveNotes(host, new String[] { ids[1] }, NoteStorage.notesStore(), "##notes/##Work"));
		AppSettings.setLastExpandFolder("##notes/##Work");
		BrowserActivity a = open();
		assertEquals(1, pageRows(a).size());
		// the drawer's Work row, long pressed: new folder, open, delete
		tap(a.findViewById(R.id.menuCategory));
		android.widget.ListView drawer = (android.widget.ListView) a.categoryPanel.anchorView;
		// The drawer's row is found by its key in the panel's list.
		int row = java.util.Arrays.asList(a.categoryPanel.list).indexOf("##notes/##Work");
		// The view is found by the adapter index minus the first visible position. The long press
		// opens the folder's menu.
		drawer.getChildAt(row - drawer.getFirstVisiblePosition()).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 0);
		FinancialReportTest.await();
		// The folder's page goes to the trash and leaves the list.
		assertTrue(NoteStorage.trashStore().find(ids[1]) != null);
		assertEquals(-1, a.pageAdapter.indexOfName(ids[1]));
	}

	@Test
	public void aFolderDeletedFromTheEditorsDrawerLeavesItsOpenPageInTheTrashOnly() throws Exception {
		// The editor starts as on a fresh install, with its help page current.
		ActivityController<FiiNote> c = com.selrara.fiinote.editor.FiiNoteStartTest.startController();
		String id = AppSettings.currentNote.id;
		assertTrue(NoteStorage.notesStore().createBook(c.get(), "##Work", 0, null));
		assertTrue(NoteStorage.moveNotes(c.get(), new String[] { id }, NoteStorage.notesStore(), "##notes/##Work"));
		// The editor is paused and resumed after its page was moved into Work.
		c.pause().resume();
		// the editor's drawer, its Work row long pressed: new folder, open, delete
		c.get().drawerController.setExpanded(true);
		shadowOf(Looper.getMainLooper()).idle();
		// The drawer's list is the anchor view of the editor's category manager.
		android.widget.ListView drawer = (android.widget.ListView) c.get().categoryManager.anchorView;
		int row = java.util.Arrays.asList(c.get().categoryManager.list).indexOf("##notes/##Work");
		drawer.getChildAt(row - drawer.getFirstVisiblePosition()).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 0);
		FinancialReportTest.await();
		// a word typed, the app left: the page is written in the trash, not back in the notes
		c.get().editor.getText().insert(0, "New ");
		// Pausing saves the edited page, which must go to the trash and not be written back into
		// the notes.
		c.pause();
		assertEquals(null, NoteStorage.notesStore().find(id));
		assertTrue(NoteStorage.trashStore().find(id) != null);
	}

	@Test
	public void theDrawerListsTheArchiveFolderAPageWasJustArchivedInto() throws Exception {
		String[] ids = makePages("alpha", "beta");
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		assertTrue(NoteStorage.notesStore().createBook(host, "##Work", 0, null));
		assertTrue(NoteStorage.moveNotes(host, new String[] { ids[1] }, NoteStorage.notesStore(), "##notes/##Work"));
		AppSettings.setLastExpandFolder("##notes/##Work");
		BrowserActivity a = open();
		// the drawer opened and closed, then the page sent to the archive (the move menu's archive row)
		tap(a.findViewById(R.id.menuCategory));
		// The drawer's list is built before the archive move. The check below needs the new
		// archive folder to appear in it.
		tap(a.findViewById(R.id.menuCategory));
		select(a, ids[1]);
		tap(a.findViewById(R.id.menuDel));
		a.contextMenuHelper.listView.performItemClick(null, a.contextMenuHelper.listView.getAdapter().getCount() - 2, 0);
		shadowOf(Looper.getMainLooper()).idle();
		tap(a.findViewById(R.id.menuCategory));
		// The archived page keeps its book name under the archive.
		int row = java.util.Arrays.asList(a.categoryPanel.list).indexOf("##archive/##Work");
		// The message lists the drawer's keys if the row is missing.
		assertTrue(java.util.Arrays.toString(a.categoryPanel.list), row >= 0);
		((android.widget.ListView) a.categoryPanel.anchorView).performItemClick(null, row, 0);
		assertTrue(a.pageAdapter.indexOfName(ids[1]) >= 0);
	}

	@Test
	public void theDrawersGroupRowListsThePagesOfItsNotebooks() throws Exception {
		String[] ids = makePages("alpha", "beta");
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// A book named with a group part is listed in the drawer under a group row.
		assertTrue(NoteStorage.notesStore().createBook(host, "##Projects/Work", 0, null));
		assertTrue(NoteStorage.moveNotes(host, new String[] { ids[1] }, NoteStorage.notesStore(), "##notes/##Projects/Work"));
		BrowserActivity a = open();
		tap(a.findViewById(R.id.menuCategory));
		int row = java.util.Arrays.asList(a.categoryPanel.list).indexOf("##notes/$$$$Projects");
		assertTrue(java.util.Arrays.toString(a.categoryPanel.list), row >= 0);
		((android.widget.ListView) a.categoryPanel.anchorView).performItemClick(null, row, 0);
		// The group row lists only the page inside its book.
		assertEquals(1, pageRows(a).size());
		assertTrue(a.pageAdapter.indexOfName(ids[1]) >= 0);
	}

	@Test
	public void deletingAGroupFromTheDrawerTrashesItsNotebooksPagesAndDropsItsRow() throws Exception {
		String[] ids = makePages("alpha", "beta");
		BrowserActivity a = open();
		// New book: the book Work in the group Projects, the page put in it
		a.findViewById(R.id.browser_add_another).performClick();
		((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.folder2)).setText("Projects");
		// The group typed into the second field puts the book Work in the group Projects.
		answer(R.id.name, "Work");
		assertTrue(NoteStorage.moveNotes(a, new String[] { ids[1] }, NoteStorage.notesStore(), "##notes/##Projects/Work"));
		// the drawer's group row, long pressed: new folder, open, delete
		tap(a.findViewById(R.id.menuCategory));
		android.widget.ListView drawer = (android.widget.ListView) a.categoryPanel.anchorView;
		int row = java.util.Arrays.asList(a.categoryPanel.list).indexOf("##notes/$$$$Projects");
		drawer.getChildAt(row - drawer.getFirstVisiblePosition()).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 0);
		FinancialReportTest.await();
		assertTrue(NoteStorage.trashStore().find(ids[1]) != null);
		assertTrue(NoteStorage.notesStore().find(ids[0]) != null);
		// Once the group's only book is deleted, its row disappears from the drawer.
		assertEquals(-1, java.util.Arrays.asList(a.categoryPanel.list).indexOf("##notes/$$$$Projects"));
	}

	@Test
	public void aPageMadeUnderATagIsListedUnderItAfterItIsTypedInAndTheAppRestarts() throws Exception {
		makePages("alpha");
		// The last folder is a tag key with no "##" prefix.
		AppSettings.setLastExpandFolder("##notes/work");
		BrowserActivity a = open();
		tap(a.findViewById(R.id.createday));
		ActivityController<FiiNote> c = Robolectric.buildActivity(FiiNote.class, shadowOf(a).getNextStartedActivity()).setup();
		for (int i = 0; i < 2400 && !(AppSettings.currentNote != null && AppSettings.currentNote.isLoaded()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		String id = AppSettings.currentNote.id;
		c.get().editor.getText().append("tagged");
		c.pause();
		// Closing the store makes the reopened browser read everything back from disk, as after a
		// restart.
		NoteStorage.close(true);
		a = open();
		assertEquals("##notes/work", a.currentKey);
		// The new page carries the tag, so it is listed under that tag after the restart.
		assertTrue(a.pageAdapter.indexOfName(id) >= 0);
	}

	@Test
	public void aTagRemovedInTheBrowserStaysOffItsPageWhenThePageIsEdited() throws Exception {
		makePages("alpha");
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		NoteEntry ne = NoteStorage.notesStore().createNote(host, "work", null, 0);
		NoteItem page = new NoteItem(ne.folder, ne.id, null, null);
		page.tags.add("work");
		page.text.append("tagged");
		page.changed = true;
		assertTrue(page.save(host, true, true, true));
		BrowserActivity a = open();
		// the folder row's menu: open, delete
		a.contextPath = "##notes/work";
		a.openContextMenu(a.homeButton);
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 0);
		FinancialReportTest.await();
		// Deleting the tag folder takes the tag off the page's entry.
		assertTrue(ne.tags.isEmpty());
		a.pageList.performItemClick(null, a.pageAdapter.indexOfName(ne.id), 0);
		ActivityController<FiiNote> c = Robolectric.buildActivity(FiiNote.class, shadowOf(a).getNextStartedActivity()).setup();
		FinancialReportTest.awaitPage(c, null);
		c.get().handleKey(1, true);
		c.get().editor.getText().append(" more");
		c.pause();
		// The editor's save does not put the removed tag back.
		assertTrue(NoteStorage.notesStore().find(ne.id).tags.isEmpty());
	}

	@Test
	public void aPageMadeUnderCompoundTagsCarriesEachTagAndIsListedThereAfterARestart() throws Exception {
		String[] ids = makePages("alpha");
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		NoteStorage.notesStore().createNote(host, "home", null, 0);
		NoteStorage.notesStore().createNote(host, "work", null, 0);
		// Notes are made in the folders "home" and "work", and the folders are rebuilt, so both
		// tags are offered.
		NoteStorage.rebuildFolders();
		BrowserActivity a = open();
		// the select bar's new book, its Compound tags button, both tags, OK
		select(a, ids[0]);
		a.findViewById(R.id.browser_add_another).performClick();
		// This button opens the tag list with its checkable rows.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.right_btn).performClick();
		android.widget.ListView tags = ShadowAlertDialog.getLatestAlertDialog().getListView();
		tags.performItemClick(tags.getChildAt(0), 0, 0);
		// Both rows are checked before OK.
		tags.performItemClick(tags.getChildAt(1), 1, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		// Back leaves select mode. The browser then lists the compound tag key, with the tags
		// joined by ";".
		a.onBackPressed();
		assertEquals("##notes/$$home;work", a.currentKey);
		tap(a.findViewById(R.id.createday));
		ActivityController<FiiNote> c = Robolectric.buildActivity(FiiNote.class, shadowOf(a).getNextStartedActivity()).setup();
		FinancialReportTest.awaitPage(c, null);
		String id = AppSettings.currentNote.id;
		c.get().editor.getText().append("both");
		c.pause();
		// The store is closed and the browser reopened, so the listing is read back from disk.
		NoteStorage.close(true);
		a = open();
		assertEquals("##notes/$$home;work", a.currentKey);
		assertTrue(a.pageAdapter.indexOfName(id) >= 0);
	}
}
