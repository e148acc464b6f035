/*
 * Robolectric tests of the home screen opened with the NOTEBOOK extra, whose pager holds recent
 * pages at item 0 and books at item 1. categoryPager.list holds the storage keys of the book rows
 * in adapter order, while the adapters show plain names. The tests find rows by key, click them,
 * and build the activity that home started: the browser for books and the editor for recent pages.
 * They also cover back navigation, making and deleting folders, and changes made in the browser
 * appearing on home.
 */
package com.selrara.fiinote.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.selrara.fiinote.R;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteStorage;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
	@Before
	public void mountStorage() {
		// Each test starts from the storage state freshInstall sets up.
		com.selrara.fiinote.browser.BrowserActivityTest.freshInstall();
	}

	@Test
	public void booksShownOneOpensInTheBrowserAndBackReturnsHome() throws Exception {
		BrowserActivityTest.makePages("alpha");
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// A book made with key ##Work is listed under the notes store as ##notes/##Work.
		assertTrue(NoteStorage.notesStore().createBook(host, "##Work", 0xFF3366CC, null));
		// the editor's "notebooks" exit opens home on the books page
		HomeActivity a = Robolectric.buildActivity(HomeActivity.class, new Intent().putExtra("NOTEBOOK", true)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The NOTEBOOK extra opens the pager on item 1, the books page.
		assertEquals(1, a.categoryPager.pager.getCurrentItem());
		// The index found in categoryPager.list is clicked in the books ListView, which only works
		// while keys and rows keep the same order.
		int row = Arrays.asList(a.categoryPager.list).indexOf("##notes/##Work");
		assertTrue(Arrays.toString(a.categoryPager.list), row >= 0);
		ListView books = (ListView) a.categoryPager.adapter.items.get(1);
		books.performItemClick(null, row, 0);
		// Robolectric records the started intent instead of launching it, so the test builds the
		// browser from it.
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());
		// the browser lists that book
		BrowserActivity b = Robolectric.buildActivity(BrowserActivity.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("##notes/##Work", b.currentKey);

		// back from a search in the book goes to its pages, back again closes the book: home is shown
		BrowserActivityTest.search(b, "alpha");
		// The first back leaves the search for the book's page list (page type -1) and keeps the
		// browser open.
		b.onBackPressed();
		assertEquals(-1, b.pageType);
		assertEquals("##notes/##Work", b.currentKey);
		assertFalse(b.isFinishing());
		// The second back finishes the browser without starting another activity, so the home
		// activity still running beneath it is what shows.
		b.onBackPressed();
		assertTrue(b.isFinishing());
		assertNull(shadowOf(b).getNextStartedActivity());
		assertFalse(a.isFinishing());
	}

	@Test
	public void recentPagesShownByTitleAndOneOpensInTheEditor() throws Exception {
		String[] ids = BrowserActivityTest.makePages("alpha", "beta", "gamma");
		// the editor records each page it shows
		for (String id : ids)
			AppSettings.addRecentPageId(id);
		HomeActivity a = Robolectric.buildActivity(HomeActivity.class, new Intent().putExtra("NOTEBOOK", true)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView recent = (ListView) a.categoryPager.adapter.items.get(0);
		// Recent pages are listed by title, most recent first: gamma was added last, and alpha,
		// added first, is row 2.
		assertEquals("gamma", recent.getAdapter().getItem(0));
		assertEquals("alpha", recent.getAdapter().getItem(2));
		recent.performItemClick(null, 2, 0);
		ActivityController<FiiNote> started = Robolectric.buildActivity(FiiNote.class, shadowOf(a).getNextStartedActivity()).setup();
		// Polls until the editor has loaded the clicked page, alpha.
		for (int i = 0; i < 2400 && !(AppSettings.currentNote != null && AppSettings.currentNote.isLoaded() && ids[0].equals(AppSettings.currentNote.id)); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		FiiNote e = started.get();
		assertEquals("alpha", e.editor.getText().toString());
	}

	@Test
	public void aPageDeletedInTheBrowserLeavesTheRecentPages() throws Exception {
		String[] ids = BrowserActivityTest.makePages("alpha", "beta");
		for (String id : ids)
			AppSettings.addRecentPageId(id);
		// beta deleted: select mode, its row, the move menu's last row
		BrowserActivity b = BrowserActivityTest.open();
		// Deleting goes through select mode, the delete button, and the last row of the menu that
		// opens.
		BrowserActivityTest.select(b, ids[1]);
		BrowserActivityTest.tap(b.findViewById(R.id.menuDel));
		b.contextMenuHelper.listView.performItemClick(null, b.contextMenuHelper.listView.getAdapter().getCount() - 1, 0);
		// Reuses the report test's wait, which idles while the latest dialog is showing.
		FinancialReportTest.await();
		// the browser's recent list (a long press on its title) leaves it out too
		b.categoryTitle.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		assertEquals(1, b.recentList.getAdapter().getCount());
		HomeActivity a = Robolectric.buildActivity(HomeActivity.class, new Intent().putExtra("NOTEBOOK", true)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView recent = (ListView) a.categoryPager.adapter.items.get(0);
		assertEquals(1, recent.getAdapter().getCount());
		assertEquals("alpha", recent.getAdapter().getItem(0));
		recent.performItemClick(null, 0, 0);
		// A recent row's click stores its page id as the settings' current page.
		assertEquals(ids[0], AppSettings.load(a).currentPage);
	}

	@Test
	public void notesBookOpenedFromHomeListsItsPages() throws Exception {
		BrowserActivityTest.makePages("alpha", "beta", "gamma");
		HomeActivity a = Robolectric.buildActivity(HomeActivity.class, new Intent().putExtra("NOTEBOOK", true)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// books and lists by their names, no keys
		for (int p = 1; p <= 2; p++) {
			// Items 1 and 2 must show names only, with no #, $ or / from the keys.
			ListView lv = (ListView) a.categoryPager.adapter.items.get(p);
			for (int i = 0; i < lv.getAdapter().getCount(); i++)
				assertFalse((String) lv.getAdapter().getItem(i), ((String) lv.getAdapter().getItem(i)).matches(".*[#$/].*"));
		}
		ListView books = (ListView) a.categoryPager.adapter.items.get(1);
		int row = Arrays.asList(a.categoryPager.list).indexOf(NoteStorage.FOLDER_NOTES);
		// The notes store row carries the FOLDER_NOTES key but shows the pub_db string.
		assertEquals(a.getString(R.string.pub_db), books.getAdapter().getItem(row));
		books.performItemClick(null, row, 0);
		BrowserActivity b = Robolectric.buildActivity(BrowserActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, BrowserActivityTest.pageRows(b).size());
	}

	@Test
	public void newFolderRowOfHomeAsksANameAndMakesTheFolder() throws Exception {
		BrowserActivityTest.makePages("alpha");
		HomeActivity a = Robolectric.buildActivity(HomeActivity.class, new Intent().putExtra("NOTEBOOK", true)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView books = (ListView) a.categoryPager.adapter.items.get(1);
		// The key built from FOLDER_NOTES and FOLDER_NEW_PREFIX marks the row that asks for a new
		// folder's name.
		int row = Arrays.asList(a.categoryPager.list).indexOf(NoteStorage.FOLDER_NOTES + NoteStorage.FOLDER_NEW_PREFIX);
		books.performItemClick(null, row, 0);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.editValue)).setText("Recipes");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The typed name Recipes is stored as the key ##Recipes under the notes store.
		assertTrue(Arrays.toString(a.categoryPager.list), Arrays.asList(a.categoryPager.list).contains(NoteStorage.FOLDER_NOTES + "##Recipes"));
	}

	@Test
	public void homesNewFolderRowRefusesAReservedName() throws Exception {
		BrowserActivityTest.makePages("alpha");
		HomeActivity a = Robolectric.buildActivity(HomeActivity.class, new Intent().putExtra("NOTEBOOK", true)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView books = (ListView) a.categoryPager.adapter.items.get(1);
		int row = Arrays.asList(a.categoryPager.list).indexOf(NoteStorage.FOLDER_NOTES + NoteStorage.FOLDER_NEW_PREFIX);
		// Trash is refused and Trips is accepted. The toast read after the loop comes from Trash,
		// so Trips must raise none.
		for (String name : new String[] { "Trash", "Trips" }) {
			books.performItemClick(null, row, 0);
			AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
			((EditText) d.findViewById(R.id.editValue)).setText(name);
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(a.getString(R.string.prompt_reserved_name), ShadowToast.getTextOfLatestToast());
		assertFalse(Arrays.asList(a.categoryPager.list).contains(NoteStorage.FOLDER_NOTES + "##Trash"));
		assertTrue(Arrays.asList(a.categoryPager.list).contains(NoteStorage.FOLDER_NOTES + "##Trips"));
	}

	@Test
	public void longPressOnABookOffersItsOwnMenuAndDeleteRemovesIt() throws Exception {
		BrowserActivityTest.makePages("alpha");
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		assertTrue(NoteStorage.notesStore().createBook(host, "##Work", 0, null));
		HomeActivity a = Robolectric.buildActivity(HomeActivity.class, new Intent().putExtra("NOTEBOOK", true)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView books = (ListView) a.categoryPager.adapter.items.get(1);
		int row = Arrays.asList(a.categoryPager.list).indexOf("##notes/##Work");
		// ListView children exist only for visible rows, so the row index is offset by the first
		// visible position.
		books.getChildAt(row - books.getFirstVisiblePosition()).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		// new folder, open, delete: once each
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// The long-press menu has exactly three rows: new folder, open and delete, with delete
		// last.
		assertEquals(3, menu.getAdapter().getCount());
		assertEquals(a.getString(R.string.delete), menu.getAdapter().getItem(2).toString());
		menu.performItemClick(null, 2, 0);
		// Deletion finishes later, so the test polls until the store's folder map drops ##Work.
		for (int i = 0; i < 2400 && NoteStorage.notesStore().folders.containsKey("##Work"); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(NoteStorage.notesStore().folders.containsKey("##Work"));
		assertFalse(Arrays.asList(a.categoryPager.list).contains("##notes/##Work"));
	}

	@Test
	public void openInAStoreRowsMenuListsAllItsPages() throws Exception {
		BrowserActivityTest.makePages("alpha", "beta");
		HomeActivity a = Robolectric.buildActivity(HomeActivity.class, new Intent().putExtra("NOTEBOOK", true)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView books = (ListView) a.categoryPager.adapter.items.get(1);
		int row = Arrays.asList(a.categoryPager.list).indexOf(NoteStorage.FOLDER_NOTES);
		books.getChildAt(row - books.getFirstVisiblePosition()).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		// new folder, open
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 0);
		BrowserActivity b = Robolectric.buildActivity(BrowserActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, BrowserActivityTest.pageRows(b).size());
	}

	@Test
	public void aBookMadeInTheBrowserIsListedBackHome() throws Exception {
		BrowserActivityTest.makePages("alpha");
		ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class, new Intent().putExtra("NOTEBOOK", true)).setup();
		HomeActivity a = c.get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView books = (ListView) a.categoryPager.adapter.items.get(1);
		books.performItemClick(null, Arrays.asList(a.categoryPager.list).indexOf(NoteStorage.FOLDER_NOTES), 0);
		// Home is paused while the browser runs, as when a new activity covers it.
		c.pause();
		BrowserActivity b = Robolectric.buildActivity(BrowserActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// A book made in the browser through its add button and name prompt.
		b.findViewById(R.id.browser_add_another).performClick();
		BrowserActivityTest.answer(R.id.name, "Diary");
		b.onBackPressed();
		// On resume, home is expected to read the books again and list Diary.
		c.resume();
		shadowOf(Looper.getMainLooper()).idle();
		// The books ListView is fetched again after resume instead of reusing the earlier
		// reference.
		books = (ListView) a.categoryPager.adapter.items.get(1);
		assertEquals("Diary", books.getAdapter().getItem(Arrays.asList(a.categoryPager.list).indexOf("##notes/##Diary")));
	}
}
