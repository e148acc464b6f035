/*
 * Drives the browser's search panel under Robolectric the way a user does. The search key opens
 * the panel, clicks pick a filter, tag or typed query, the ok button starts the search, and the
 * test waits for the background listing before reading the page adapter. Pages and reminders are
 * saved through NoteStorage, NoteItem and AlarmStore before the BrowserActivity is built, so the
 * browser finds them on disk. The static helpers are meant to be used in order: browser, then
 * openPanel, then go, then listed. Two tests instead enter the browser through the intent another
 * screen starts.
 */
package com.selrara.fiinote.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.selrara.fiinote.R;
import com.selrara.fiinote.browser.BrowserActivity;
import com.selrara.fiinote.browser.BrowserActivityTest;
import com.selrara.fiinote.browser.FinancialReportTest;
import com.selrara.fiinote.browser.HomeActivity;
import com.selrara.fiinote.storage.AlarmEntry;
import com.selrara.fiinote.storage.AlarmStore;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteEntry;
import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.text.BookmarkSpan;
import com.selrara.fiinote.text.ObjectSpan;

import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	/**
	 * Each test starts from the storage state that BrowserActivityTest.freshInstall sets up, so
	 * pages from earlier tests are not listed.
	 */
	@Before
	public void mountStorage() {
		BrowserActivityTest.freshInstall();
	}

	/**
	 * setup() runs the activity through its start-up lifecycle. Idling the main looper then runs
	 * the work it posted before the test looks at it.
	 */
	static BrowserActivity browser() {
		BrowserActivity a = Robolectric.buildActivity(BrowserActivity.class, new Intent()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	// the search key opens the search panel
	static void openPanel(BrowserActivity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
		shadowOf(Looper.getMainLooper()).idle();
	}

	// the panel's search button, then the results built in the background
	static void go(BrowserActivity a) throws InterruptedException {
		a.findViewById(R.id.ok).performClick();
		FinancialReportTest.await();
	}

	/**
	 * Adapter entries that are null or not pages are skipped, such as the header row in the
	 * calendar test. The result holds page names in adapter order, and the tests compare these
	 * with note ids.
	 */
	static ArrayList<String> listed(BrowserActivity a) {
		ArrayList<String> ids = new ArrayList<String>();
		for (int i = 0; i < a.pageAdapter.getCount(); i++)
			if (a.pageAdapter.getPage(i) != null && a.pageAdapter.getPage(i).isPage())
				ids.add(a.pageAdapter.getPage(i).name);
		return ids;
	}

	// a page saved as the editor saves it, its first character carrying the span (a box, a bookmark)
	static String page(Activity host, String text, Object span) {
		// Returns the new note's id. changed is set so that save writes the page, and the
		// assertion stops the test on a failed save. The span covers only character 0, so text
		// must be at least one character long.
		NoteEntry ne = NoteStorage.notesStore().createNote(host, NoteStorage.FOLDER_ALL, null, 0);
		NoteItem page = new NoteItem(ne.folder, ne.id, null, null);
		page.text.append(text);
		if (span != null)
			page.text.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		page.changed = true;
		assertTrue(page.save(host, true, true, true));
		return ne.id;
	}

	@Test
	public void todoDoneAndBookmarkFiltersListTheMarkedPages() throws Exception {
		// An unmarked page that none of the three filters should list.
		BrowserActivityTest.makePages("plain");
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// the toolbar's todo box (ObjectSpan 0), ticked (1), and a bookmark
		String[] ids = { page(host, "\ufffc call the bank", new ObjectSpan(0)), page(host, "\ufffc paid rent", new ObjectSpan(1)),
				page(host, "recipe", new BookmarkSpan()) };
		BrowserActivity a = browser();

		openPanel(a);
		a.findViewById(R.id.todo).performClick();
		go(a);
		assertEquals(2, a.pageType);
		assertEquals(java.util.Arrays.asList(ids[0]), listed(a));

		openPanel(a);
		a.findViewById(R.id.todo_txt).performClick();
		a.findViewById(R.id.done).performClick();
		go(a);
		assertEquals(3, a.pageType);
		assertEquals(2, listed(a).size());
		assertTrue(listed(a).contains(ids[0]) && listed(a).contains(ids[1]));

		openPanel(a);
		a.findViewById(R.id.bookmark).performClick();
		// The bookmark filter gives pageType 4 and lists only the bookmarked page.
		go(a);
		assertEquals(4, a.pageType);
		assertEquals(java.util.Arrays.asList(ids[2]), listed(a));
	}

	@Test
	public void aTagOfThePanelFindsThePagesCarryingIt() throws Exception {
		String[] ids = BrowserActivityTest.makePages("beta", "gamma");
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// a page made in the tag "travel", saved as the editor saves it
		NoteEntry ne = NoteStorage.notesStore().createNote(host, "travel", null, 0);
		NoteItem page = new NoteItem(ne.folder, ne.id, null, null);
		page.text.append("alpha");
		// The tag is added to the page as well as being the folder passed to createNote.
		page.tags.add("travel");
		page.changed = true;
		assertTrue(page.save(host, true, true, true));
		// Folders are rebuilt so the new tag shows in the panel before the browser is built. The
		// panel is then expected to show exactly one tag view.
		NoteStorage.rebuildFolders();
		BrowserActivity a = browser();

		openPanel(a);
		ViewGroup tags = (ViewGroup) a.findViewById(R.id.article_type_view);
		assertEquals(1, tags.getChildCount());
		tags.getChildAt(0).performClick();
		go(a);
		// Clicking the tag view makes the tag name the search key. The two untagged pages are left
		// out.
		assertEquals("travel", a.searchKey);
		assertEquals(java.util.Arrays.asList(ne.id), listed(a));
		assertTrue(!listed(a).contains(ids[0]));
	}

	@Test
	public void recentSearchesAreKeptAndOfferedNextTime() throws Exception {
		BrowserActivityTest.makePages("shopping list", "meeting notes");
		BrowserActivity a = browser();
		// "Shopping" and "shopping" differ only in case. The last query, "shopping", matches only
		// the "shopping list" page.
		for (String q : new String[] { "Shopping", "meeting", "shopping" }) {
			openPanel(a);
			((AutoCompleteTextView) a.findViewById(R.id.text)).setText(q);
			go(a);
		}
		assertEquals(1, listed(a).size());
		// a new start reads them back; the panel offers them, the latest first, once each
		AppSettings.init();
		BrowserActivity b = browser();
		openPanel(b);
		AutoCompleteTextView input = (AutoCompleteTextView) b.findViewById(R.id.text);
		assertEquals(2, input.getAdapter().getCount());
		assertEquals("shopping", input.getAdapter().getItem(0));
		assertEquals("meeting", input.getAdapter().getItem(1));
	}

	@Test
	public void homesCalendarListHeadsTheRemindersByName() throws Exception {
		String[] ids = BrowserActivityTest.makePages("alpha");
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, 2);
		// A reminder two days ahead, tied to the only page through alarm.file.
		AlarmEntry alarm = new AlarmEntry(c, false, 60, true, false, false);
		alarm.file = ids[0];
		AlarmStore.getInstance().save(host, alarm);
		// home's lists page, its Calendar row
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent().putExtra("NOTEBOOK", true)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		((ListView) home.categoryPager.adapter.items.get(2)).performItemClick(null, 3, 0);
		BrowserActivity a = Robolectric.buildActivity(BrowserActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		FinancialReportTest.await();
		// The calendar listing has pageType 6. Its first adapter entry is a header titled with the
		// calendar string, and listed skips it.
		assertEquals(6, a.pageType);
		assertEquals(a.getString(R.string.calendar), a.pageAdapter.getPage(0).header);
		assertEquals(java.util.Arrays.asList(ids[0]), listed(a));
	}

	@Test
	public void aCategoryOpenedByItsIdListsThatCategory() throws Exception {
		BrowserActivityTest.makePages("alpha");
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// the find prompt's search button for the income category
		SearchHelper.openSearchById(host, 12, null);
		shadowOf(Looper.getMainLooper()).idle();
		BrowserActivity a = Robolectric.buildActivity(BrowserActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
		FinancialReportTest.await();
		assertEquals(12, a.pageType);
	}

	@Test
	public void aTextSearchListsAMatchingReminderWhenNoPageMatches() throws Exception {
		String[] ids = BrowserActivityTest.makePages("alpha");
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, 2);
		AlarmEntry alarm = new AlarmEntry(c, false, 60, true, false, false);
		alarm.file = ids[0];
		alarm.title = "dentist";
		AlarmStore.getInstance().save(host, alarm);
		BrowserActivity a = browser();
		openPanel(a);
		((AutoCompleteTextView) a.findViewById(R.id.text)).setText("dentist");
		go(a);
		// The adapter holds two entries and the second is the reminder. No page id is asserted
		// here.
		assertEquals(2, a.pageAdapter.getCount());
		assertEquals("dentist", a.pageAdapter.getPage(1).reminder.title);
	}
}
