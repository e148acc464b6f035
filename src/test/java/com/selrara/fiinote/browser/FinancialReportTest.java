package com.selrara.fiinote.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;

import com.selrara.fiinote.R;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.shortcut.ShortcutHelper;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteEntry;
import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.storage.NoteStorage;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Native graphics mode makes drawing into a Bitmap produce real pixels, which count() relies on to
 * see the chart's colours.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FinancialReportTest {
	@Before
	public void mountStorage() {
		// Runs before every test, so each one starts from the storage state freshInstall sets up.
		BrowserActivityTest.freshInstall();
	}

	// a calculator page of a category (the editor's page menu sets it), as the editor saves it, dated in a month
	static String calcPage(Activity host, String text, int category, int month) {
		// The entry is made in FOLDER_ALL first, and the NoteItem reuses its folder and id, so
		// saving writes that same page.
		NoteEntry ne = NoteStorage.notesStore().createNote(host, NoteStorage.FOLDER_ALL, null, 0);
		NoteItem page = new NoteItem(ne.folder, ne.id, null, null);
		page.text.append(text);
		page.calcColumns = 1;
		// kind carries the category. In these tests 2 is reported as Spending and 3 as Income.
		page.kind = category;
		page.changed = true;
		assertTrue(page.save(host, true, true, true));
		// Months are 0-based: 0 dates the page 10 January 2024 and 1 dates it 10 February 2024.
		assertTrue(NoteStorage.setDate(host, NoteStorage.notesStore(), new String[] { ne.id }, 2024, month, 10));
		return ne.id;
	}

	// the report is built in the background behind a progress dialog
	public static void await() throws InterruptedException {
		Dialog d = ShadowDialog.getLatestDialog();
		// Polls only while the latest dialog is still showing. With no dialog, or one already
		// closed, only the final idle runs.
		for (int i = 0; i < 2400 && d != null && d.isShowing(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// One more idle runs the callbacks posted when the dialog closed, such as filling in the
		// report views.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Counts pixels exactly equal to the colour, alpha included, so antialiased edges in blended
	 * shades are not counted.
	 */
	static int count(Bitmap b, int color) {
		int n = 0;
		for (int x = 0; x < b.getWidth(); x++)
			for (int y = 0; y < b.getHeight(); y++)
				if (b.getPixel(x, y) == color)
					n++;
		return n;
	}

	@Test
	public void reportTotalsTheCalculatorPagesByCategoryAndChartsThem() throws Exception {
		BrowserActivityTest.makePages("a plain page");
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// The sheets evaluate as 12.5*4 = 50 in January, 7.5+2.5 = 10 in February, and 100 in
		// February.
		String lunch = calcPage(host, "+       12.5*4\n---\n=", 2, 0);
		String taxi = calcPage(host, "+       7.5\n+       2.5\n---\n=", 2, 1);
		String salary = calcPage(host, "+       100\n---\n=", 3, 1);

		// the editor's page menu "financial reports"
		BrowserActivity a = Robolectric.buildActivity(BrowserActivity.class, new Intent().setData(Uri.parse("fiinote_find://n9"))).setup().get();
		await();
		// The n9 address selects page type 9, the report.
		assertEquals(9, a.pageType);
		// Four pages exist but three rows are expected, so the plain page is expected to be left
		// out.
		assertEquals(3, BrowserActivityTest.pageRows(a).size());
		assertEquals(View.VISIBLE, a.calcText.getVisibility());
		String text = a.calcText.getText().toString();
		// Spending adds both months: 50 + 10 = 60.00. The trailing newline keeps the match to the
		// whole total.
		assertTrue(text, text.contains("Spending  60.00\n"));
		assertTrue(text, text.contains("Income  100.00\n"));
		// A category without pages still gets a line, at 0.00.
		assertTrue(text, text.contains("Payables  0.00\n"));

		// the chart link: a line per category over the months
		Spanned links = (Spanned) a.calcText.getText();
		int at = text.indexOf(a.getString(R.string.report_chart));
		// Calls the span's onClick directly; the next test reaches the same link by touch.
		links.getSpans(at, at, LinkSpan.class)[0].onClick(a.calcText);
		assertEquals(View.VISIBLE, a.calcChart.getVisibility());
		Bitmap b = Bitmap.createBitmap(a.calcChart.getWidth(), a.calcChart.getHeight(), Bitmap.Config.ARGB_8888);
		a.calcChart.draw(new Canvas(b));
		// The chart must draw in pen colours 1 and 2 and never in pen colour 0.
		assertTrue(count(b, AppSettings.penColors[1]) > 0);
		assertTrue(count(b, AppSettings.penColors[2]) > 0);
		assertEquals(0, count(b, AppSettings.penColors[0]));

		// the From cell: a range from February on leaves January's lunch out
		BrowserActivityTest.tap(a.findViewById(R.id.listCalcDate1));
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Month 1 is February, so the range starts 1 February 2024. January's 50 drops out and
		// Spending becomes 10.00 while Income stays 100.00.
		picker.updateDate(2024, 1, 1);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await();
		text = a.calcText.getText().toString();
		assertTrue(text, text.contains("Spending  10.00\n"));
		assertTrue(text, text.contains("Income  100.00\n"));
		// The text is replaced when the report is rebuilt, so the spans are read again.
		links = (Spanned) a.calcText.getText();

		// a category's link lists its pages only
		at = text.indexOf("Spending");
		// Lunch is dated January, yet both Spending pages are expected in the list. The category
		// list is asserted not to follow the From date.
		links.getSpans(at, at, LinkSpan.class)[0].onClick(a.calcText);
		await();
		// Page type 11 is the list of a category's pages.
		assertEquals(11, a.pageType);
		assertEquals(2, BrowserActivityTest.pageRows(a).size());
		assertTrue(a.pageAdapter.indexOfName(lunch) >= 0 && a.pageAdapter.indexOfName(taxi) >= 0);
		assertEquals(-1, a.pageAdapter.indexOfName(salary));
	}

	@Test
	public void aTapOnTheReportsChartLinkShowsTheChart() throws Exception {
		BrowserActivityTest.makePages("a plain page");
		calcPage(Robolectric.buildActivity(Activity.class).setup().get(), "+       12.5*4\n---\n=", 2, 0);
		BrowserActivity a = Robolectric.buildActivity(BrowserActivity.class, new Intent().setData(Uri.parse("fiinote_find://n9"))).setup().get();
		await();
		// a finger down and up on the word Chart under the totals
		int at = a.calcText.getText().toString().indexOf(a.getString(R.string.report_chart)) + 1;
		Layout l = a.calcText.getLayout();
		// Layout positions are relative to the text, so the padding is added. Two pixels above the
		// baseline lies inside the glyphs.
		float x = a.calcText.getTotalPaddingLeft() + l.getPrimaryHorizontal(at), y = a.calcText.getTotalPaddingTop() + l.getLineBaseline(l.getLineForOffset(at)) - 2;
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point 50 ms apart reads as a tap to the link handling.
		a.calcText.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		a.calcText.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		assertEquals(View.VISIBLE, a.calcChart.getVisibility());
	}

	// the page title's menu (FiiNote.showPopupMenu), one row picked
	static void pick(FiiNote note, int row) {
		note.showPopupMenu(note.topMenuController.pageTitle);
		// The menu appears in a popup window whose content is a ListView, so rows are picked by
		// position.
		ListView menu = (ListView) shadowOf(note.getApplication()).getLatestPopupWindow().getContentView();
		menu.performItemClick(null, row, 0);
		// Item clicks post their work, so the looper is idled before the caller checks the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theEditorsPageMenuFilesACalculatorPageAndOpensTheReport() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityController<FiiNote> started = Robolectric.buildActivity(FiiNote.class, launcher).setup();
		// Waits for the launcher's page to be loaded and shown in the editor before changing it.
		for (int i = 0; i < 2400 && !(AppSettings.currentNote != null && AppSettings.currentNote.isLoaded() && started.get().editor.length() > 0); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		FiiNote note = started.get();
		shadowOf(Looper.getMainLooper()).idle();
		// the page becomes a calculator sheet
		NoteItem.setDocType(note, 1);
		AppSettings.currentNote.afterLoad();
		// The key is expected to be handled; the shortcut test below shows it puts the editor in
		// mode 7.
		assertTrue(note.handleKey(7, true));
		note.editor.selectAll();
		// Text committed after selectAll replaces the whole page with 12.5*4, which evaluates to
		// 50.
		note.editor.onCreateInputConnection(new EditorInfo()).commitText("12.5*4\n", 1);
		// Restarting the idle timer and idling lets the delayed work after typing run before the
		// menu is used.
		note.idleTimer.restart();
		shadowOf(Looper.getMainLooper()).idle();
		String id = AppSettings.currentNote.id;

		// "calculator page" (uncategorised), then "Spending", then "Financial reports"
		pick(note, 2);
		assertEquals(1, NoteStorage.findPage(id, null, false).category);
		pick(note, 2);
		assertEquals(2, NoteStorage.findPage(id, null, false).category);
		pick(note, 1);
		Intent next = shadowOf(note).getNextStartedActivity();
		// Other activities may be started first, so intents are skipped until the browser's.
		while (next != null && !BrowserActivity.class.getName().equals(next.getComponent().getClassName()))
			next = shadowOf(note).getNextStartedActivity();
		assertEquals("fiinote_find://n9", next.getDataString());
		BrowserActivity a = Robolectric.buildActivity(BrowserActivity.class, next).setup().get();
		await();
		assertTrue(a.pageAdapter.indexOfName(id) >= 0);
		assertTrue(a.calcText.getText().toString(), a.calcText.getText().toString().contains("Spending  50.00\n"));
	}

	/**
	 * Waits for a loaded page whose id differs from other and an editor mode other than -1. With
	 * other null, any loaded page passes.
	 */
	static void awaitPage(ActivityController<FiiNote> started, String other) throws InterruptedException {
		for (int i = 0; i < 2400 && !(AppSettings.currentNote != null && AppSettings.currentNote.isLoaded() && !java.util.Objects.equals(AppSettings.currentNote.id, other) && started.get().currentMode != -1); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aNewPageOfTheCalculatorShortcutAsksItsCategoryOnBack() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityController<FiiNote> firstStart = Robolectric.buildActivity(FiiNote.class, launcher).setup();
		awaitPage(firstStart, null);
		FiiNote first = firstStart.get();
		// Keeps the first launch's page id, so the wait below holds out for a different page.
		String help = AppSettings.currentNote.id;
		// the calculator shortcut, then "new page": an uncategorised calculator page
		ActivityController<FiiNote> started = Robolectric.buildActivity(FiiNote.class, ShortcutHelper.buildNoteIntent(first, "8")).setup();
		awaitPage(started, null);
		FiiNote note = started.get();
		note.duplicatePage();
		awaitPage(started, help);
		String id = AppSettings.currentNote.id;
		// A new page from this shortcut is expected to start as kind 1, an uncategorised
		// calculator page.
		assertEquals(1, AppSettings.currentNote.kind);
		assertTrue(note.handleKey(7, true));
		assertEquals(7, note.currentMode);
		note.editor.onCreateInputConnection(new EditorInfo()).commitText("12.5*4\n", 1);
		note.idleTimer.restart();
		shadowOf(Looper.getMainLooper()).idle();

		// back leaves the calculator and asks for the category; "Spending" files the page
		for (int i = 0; i < 3 && note.currentMode != 0; i++) {
			note.onBackPressed();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(0, note.currentMode);
		// Leaving the calculator shows the category menu as a popup; row 2 files the page as
		// Spending.
		ListView menu = (ListView) shadowOf(note.getApplication()).getLatestPopupWindow().getContentView();
		menu.performItemClick(null, 2, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, NoteStorage.findPage(id, null, false).category);
	}

	@Test
	public void pagesFiledTodayCountInAReportFromYesterdayAboveItsRows() throws Exception {
		ActivityController<FiiNote> firstStart = Robolectric.buildActivity(FiiNote.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		awaitPage(firstStart, null);
		// two new pages of the calculator shortcut, filed as Spending and Income on leaving the calculator
		ActivityController<FiiNote> started = Robolectric.buildActivity(FiiNote.class, ShortcutHelper.buildNoteIntent(firstStart.get(), "8")).setup();
		awaitPage(started, null);
		FiiNote note = started.get();
		// Rows 2 and 3 of the category menu are Spending and Income, so sums[row - 2] pairs 50
		// with Spending and 60+40 = 100 with Income.
		String[] sums = { "12.5*4\n", "60+40\n" };
		for (int row = 2; row <= 3; row++) {
			// The previous id makes awaitPage hold out for the new duplicate.
			String last = AppSettings.currentNote.id;
			note.duplicatePage();
			awaitPage(started, last);
			assertTrue(note.handleKey(7, true));
			note.editor.onCreateInputConnection(new EditorInfo()).commitText(sums[row - 2], 1);
			note.idleTimer.restart();
			shadowOf(Looper.getMainLooper()).idle();
			for (int i = 0; i < 3 && note.currentMode != 0; i++) {
				note.onBackPressed();
				shadowOf(Looper.getMainLooper()).idle();
			}
			((ListView) shadowOf(note.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, row, 0);
			shadowOf(Looper.getMainLooper()).idle();
		}

		BrowserActivity a = Robolectric.buildActivity(BrowserActivity.class, new Intent().setData(Uri.parse("fiinote_find://n9"))).setup().get();
		await();
		// The From date is set to yesterday, so pages dated today fall inside the range.
		BrowserActivityTest.tap(a.findViewById(R.id.listCalcDate1));
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await();
		String text = a.calcText.getText().toString();
		assertTrue(text, text.contains("Spending  50.00\n") && text.contains("Income  100.00\n"));
		// the totals stand above the page rows
		int[] totals = new int[2], rows = new int[2];
		a.calcText.getLocationInWindow(totals);
		a.pageList.getLocationInWindow(rows);
		// Window coordinates: the totals' bottom edge must not pass the top of the page list.
		assertTrue(totals[1] + a.calcText.getHeight() <= rows[1]);
	}
}
