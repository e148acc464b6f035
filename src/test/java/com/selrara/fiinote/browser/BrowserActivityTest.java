package com.selrara.fiinote.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.selrara.fiinote.R;
import com.selrara.fiinote.commonviews.PageEntry;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.BookHandle;
import com.selrara.fiinote.storage.DataManager;
import com.selrara.fiinote.storage.StoragePaths;
import com.selrara.fiinote.widgets.ViewUtils;
import com.selrara.fiinote.storage.NoteEntry;
import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.storage.NoteStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {
	@Before
	public void mountStorage() {
		freshInstall();
	}

	/** A fresh install in a new process: storage mounted and empty, the statics the last test left closed. */
	public static void freshInstall() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		NoteStorage.close(true);
		AppSettings.init();
		AppSettings.currentNote = null;
		StoragePaths.storageMode = -1;
		ViewUtils.deleteRecursive(new File(StoragePaths.externalRootPath));
		ViewUtils.deleteRecursive(StoragePaths.getHomeDir(null));
	}

	/** Storage as the editor's first start opens it, and pages made and saved as the editor does. */
	public static void makePages(String... texts) {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		assertTrue(NoteStorage.init(host, true) <= 0);
		for (String text : texts) {
			NoteEntry ne = NoteStorage.notesStore().createNote(host, NoteStorage.FOLDER_ALL, null, 0);
			NoteItem page = new NoteItem(ne.folder, ne.id, null, null);
			page.text.append(text);
			page.changed = true;
			assertTrue(page.save(host, true, true, true));
		}
	}

	static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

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
		assertEquals(0, a.lockState);
		ArrayList<Integer> rows = pageRows(a);
		assertTrue("pages listed: " + a.pageAdapter.getCount(), rows.size() == 3);

		// select two pages and delete them (the move menu's last row)
		tap(a.findViewById(R.id.menuShare));
		assertTrue(a.selectMode);
		String first = a.pageAdapter.getPage(rows.get(0)).name, second = a.pageAdapter.getPage(rows.get(1)).name;
		a.pageList.performItemClick(null, rows.get(0), 0);
		a.pageList.performItemClick(null, rows.get(1), 0);
		assertEquals(2, a.pageAdapter.getCheckedNames().length);
		tap(a.findViewById(R.id.menuDel));
		int n = a.contextMenuHelper.listView.getAdapter().getCount();
		a.contextMenuHelper.listView.performItemClick(null, n - 1, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(!a.selectMode);
		assertEquals(rows.size() - 2, pageRows(a).size());
		for (int r : pageRows(a))
			assertTrue(!a.pageAdapter.getPage(r).name.equals(first) && !a.pageAdapter.getPage(r).name.equals(second));

		// a tap on a page opens it in the editor
		int row = pageRows(a).get(0);
		String id = a.pageAdapter.getPage(row).name;
		a.pageList.performItemClick(null, row, 0);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(FiiNote.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("RUN_SELF", false));
		assertEquals(id, AppSettings.load(a).currentPage);
	}

	/** Types into the browser's search field and submits it from the keyboard, then waits for the results. */
	static void search(BrowserActivity a, String text) throws InterruptedException {
		a.searchEdit.setText(text);
		a.searchEdit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Dialog d = ShadowDialog.getLatestDialog();
		for (int i = 0; i < 100 && d != null && d.isShowing(); i++) {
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
		assertEquals(2, pageRows(a).size());
		search(a, "zebra");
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
		// one template, as the template market leaves it (the new notebook dialog offers the templates)
		new File(StoragePaths.getTemplatePath()).mkdirs();
		FileOutputStream tpl = new FileOutputStream(StoragePaths.getTemplatePath() + "plain.tpl");
		tpl.write("Plain".getBytes("UTF-8"));
		tpl.close();
		DataManager.getInstance().reload(null);
		BrowserActivity a = Robolectric.buildActivity(BrowserActivity.class, new Intent()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		BookHandle notes = NoteStorage.notesStore();

		a.findViewById(R.id.info3).performClick();
		answer(R.id.editValue, "Work");
		assertTrue(notes.folders.containsKey("##Work"));
		assertEquals("##notes/##Work", a.currentKey);
		// an empty name takes the default name, a second time a numbered one
		a.findViewById(R.id.info3).performClick();
		answer(R.id.editValue, " ");
		a.findViewById(R.id.info3).performClick();
		answer(R.id.editValue, "");
		String def = a.getString(R.string.new_folder);
		assertTrue(notes.folders.containsKey("##" + def) && notes.folders.containsKey("##" + def + " 2"));

		a.findViewById(R.id.browser_add_another).performClick();
		answer(R.id.name, "Diary");
		assertTrue(notes.folders.containsKey("##Diary"));
		// a store's own name is refused
		int n = notes.folders.size();
		a.findViewById(R.id.browser_add_another).performClick();
		answer(R.id.name, a.getString(R.string.trashbox_db));
		assertEquals(n, notes.folders.size());
		assertEquals(a.getString(R.string.prompt_reserved_name), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void beforeTheFirstStartTheEditorTakesOver() {
		BrowserActivity a = Robolectric.buildActivity(BrowserActivity.class, new Intent()).setup().get();
		assertTrue(a.lockState != 0);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(FiiNote.class.getName(), next.getComponent().getClassName());
		assertTrue(a.isFinishing());
	}
}
