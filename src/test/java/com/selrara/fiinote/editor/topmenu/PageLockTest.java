/*
 * Locks the help page through the lock icon in the page menu's icon row, then checks what stays
 * hidden: the file on disk, the editor after a restart, a home-screen widget and the recent-pages
 * list. It also checks that the right password opens the page from the title, the page button or
 * the prompt text. LockDialogTest.answer fills each password dialog. waitFor polls until a
 * condition on AppSettings.currentNote holds, since loading finishes later.
 */
package com.selrara.fiinote.editor.topmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.selrara.fiinote.editor.topmenu.TopMenuControllerTest.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.selrara.fiinote.R;
import com.selrara.fiinote.dlg.LockDialogTest;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.widget.WidgetConfigure;
import com.selrara.fiinote.widget.WidgetProvider;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

// The page menu's lock in a process of its own: a locked page stays locked across a restart.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageLockTest {
	@Before
	public void freshInstall() {
		new TopMenuControllerTest().freshInstall();
	}

	@Test
	public void lockedPageOpensOnlyWithItsPassword() throws Exception {
		ActivityController<FiiNote> c = Robolectric.buildActivity(FiiNote.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		// The lock is applied only after the current page has an id and is loaded.
		waitFor(() -> AppSettings.currentNote != null && AppSettings.currentNote.id != null && AppSettings.currentNote.isLoaded());
		FiiNote a = c.get();
		String id = AppSettings.currentNote.id;
		File file = new File(AppSettings.currentNote.getFilePath());
		// list_item_iv1 in the icon row is the lock icon. Two answers give the password and its
		// confirmation.
		iconRow(tapMenu(a, a.topMenuController.otherButton)).findViewById(R.id.list_item_iv1).performClick();
		idle();
		LockDialogTest.answer("pw1", "pw1");
		// Destroying the activity saves the page. Read back as UTF-8, the file must no longer hold
		// the page's words in plain form.
		c.pause().stop().destroy();
		assertFalse(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("Welcome"));

		// Clearing the current note makes start() reopen the page from storage, as a new process
		// would.
		AppSettings.currentNote = null;
		a = start();
		TopMenuController m = a.topMenuController;
		// The same page reopens, showing the unlock prompt instead of its text.
		assertEquals(id, AppSettings.currentNote.id);
		assertFalse(a.editor.getText().toString().contains("Welcome"));
		assertTrue(a.editor.getText().toString(), a.editor.getText().toString().contains(a.getString(R.string.clickhere2opensecret)));
		tapMenu(a, m.pageTitle); // the title asks the password too
		LockDialogTest.answer("wrong");
		// A wrong password only brings a toast, and the text stays hidden.
		assertEquals(a.getString(R.string.password_invalid), ShadowToast.getTextOfLatestToast());
		assertFalse(a.editor.getText().toString().contains("Welcome"));
		tapMenu(a, m.scrollButtons);
		// The page button also asks for the password, and the right one brings the text back.
		LockDialogTest.answer("pw1");
		assertTrue(a.editor.getText().toString(), a.editor.getText().toString().startsWith("Welcome to FiiNote"));

		// the lock icon takes the lock off the page for good
		iconRow(tapMenu(a, m.otherButton)).findViewById(R.id.list_item_iv1).performClick();
		idle();
		// A single answer while the page is open takes the lock off.
		LockDialogTest.answer("pw1");
		// Saving now writes the text back to the file in plain form.
		a.saveState(true); // as on pause
		assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("Welcome to FiiNote"));
	}

	@Test
	public void tapOnTheUnlockPromptAsksThePassword() throws Exception {
		ActivityController<FiiNote> c = Robolectric.buildActivity(FiiNote.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		waitFor(() -> AppSettings.currentNote != null && AppSettings.currentNote.id != null && AppSettings.currentNote.isLoaded());
		iconRow(tapMenu(c.get(), c.get().topMenuController.otherButton)).findViewById(R.id.list_item_iv1).performClick();
		idle();
		LockDialogTest.answer("pw1", "pw1");
		c.pause().stop().destroy();
		AppSettings.currentNote = null;
		FiiNote a = start();
		// Drawing first gives the editor the layout the tap position is read from.
		draw(a);
		// a tap in the middle of the prompt's line
		android.text.Layout l = a.editor.getLayout();
		// Three characters into the prompt puts the tap inside it, not at its edge.
		int at = a.editor.getText().toString().indexOf(a.getString(R.string.clickhere2opensecret)) + 3;
		float x = l.getPrimaryHorizontal(at) + a.editor.getTotalPaddingLeft();
		float y = (l.getLineTop(1) + l.getLineBottom(1)) / 2f + a.editor.getTotalPaddingTop() - a.editor.getScrollY();
		long t = android.os.SystemClock.uptimeMillis();
		// Down and up at the same point 50 ms apart make a tap.
		a.editor.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		a.editor.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
		idle();
		LockDialogTest.answer("pw1");
		assertTrue(a.editor.getText().toString(), a.editor.getText().toString().startsWith("Welcome to FiiNote"));
	}

	@Test
	public void pageOpenedWithItsPasswordKeepsTheCursorWhenTheAppComesBack() throws Exception {
		ActivityController<FiiNote> c = Robolectric.buildActivity(FiiNote.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		waitFor(() -> AppSettings.currentNote != null && AppSettings.currentNote.id != null && AppSettings.currentNote.isLoaded());
		FiiNote a = c.get();
		iconRow(tapMenu(a, a.topMenuController.otherButton)).findViewById(R.id.list_item_iv1).performClick();
		idle();
		LockDialogTest.answer("pw1", "pw1");
		tapMenu(a, a.topMenuController.pageTitle);
		LockDialogTest.answer("pw1");
		// The page was opened with its password just before, so the cursor is set on visible text.
		a.editor.setSelection(10);
		// Without destroying the activity, the page reloads after the restart, must stay open and
		// keeps the cursor at 10.
		c.pause().stop().restart().start().resume();
		waitFor(() -> AppSettings.currentNote != null && AppSettings.currentNote.isLoaded());
		assertTrue(a.editor.getText().toString().startsWith("Welcome to FiiNote"));
		assertEquals(10, a.editor.getSelectionStart());
	}

	@Test
	public void widgetOfAPageLockedInTheAppShowsNoneOfItsText() throws Exception {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
		int wid = widgets.createWidget(WidgetProvider.class, R.layout.appwidget_note);
		// Pressing OK in WidgetConfigure finishes setting up widget wid before the editor starts.
		Robolectric.buildActivity(WidgetConfigure.class, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid)).setup().get()
				.findViewById(R.id.wc_ok).performClick();
		ActivityController<FiiNote> c = Robolectric.buildActivity(FiiNote.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		waitFor(() -> AppSettings.currentNote != null && AppSettings.currentNote.id != null && AppSettings.currentNote.isLoaded());
		FiiNote a = c.get();
		// Each pause and resume lets the widget refresh, so after the insert its title shows the
		// page's first line.
		c.pause().resume();
		a.handleKey(1, true);
		a.editor.getText().insert(0, "Secret plans\n");
		c.pause().resume();
		TextView title = (TextView) widgets.getViewFor(wid).findViewById(R.id.widget_title);
		assertEquals("Secret plans", title.getText().toString());
		iconRow(tapMenu(a, a.topMenuController.otherButton)).findViewById(R.id.list_item_iv1).performClick();
		idle();
		LockDialogTest.answer("pw1", "pw1");
		// After locking, a pause alone must drop the page's words from the widget title.
		c.pause();
		title = (TextView) widgets.getViewFor(wid).findViewById(R.id.widget_title);
		assertFalse(title.getText().toString(), title.getText().toString().contains("Secret"));
	}

	@Test
	public void recentPagesShowNoTextOfAPageLockedSinceTheyWereShown() throws Exception {
		FiiNote a = start();
		String help = AppSettings.currentNote.id;
		TopMenuController m = a.topMenuController;
		// Row 2 of the page menu adds a new page. The wait ends once the current id differs from
		// the help page's.
		shadowOf(tapMenu(a, m.otherButton)).performItemClick(2); // new page
		waitFor(() -> AppSettings.currentNote != null && !help.equals(AppSettings.currentNote.id) && AppSettings.currentNote.isLoaded());
		// The recent pages opened from the add button list the help page first, with its text.
		tapAt(m.addButton, 1, 600); // the recent pages, the help page with its text
		ListView recent = (ListView) a.findViewById(R.id.recent_pages);
		assertTrue(row(recent, 0), row(recent, 0).contains("Welcome"));
		shadowOf(recent).performItemClick(0);
		waitFor(() -> AppSettings.currentNote != null && help.equals(AppSettings.currentNote.id) && AppSettings.currentNote.isLoaded());
		iconRow(tapMenu(a, m.otherButton)).findViewById(R.id.list_item_iv1).performClick();
		idle();
		LockDialogTest.answer("pw1", "pw1");
		tapAt(m.addButton, 1, 600);
		shadowOf(recent).performItemClick(0); // back to the new page
		waitFor(() -> AppSettings.currentNote != null && !help.equals(AppSettings.currentNote.id) && AppSettings.currentNote.isLoaded());
		tapAt(m.addButton, 1, 600);
		// Once the help page has been locked, its row shows none of its text, even though the list
		// showed it before.
		assertFalse(row(recent, 0), row(recent, 0).contains("Welcome"));
	}

	static String row(ListView l, int i) {
		// Builds the row view straight from the adapter, with no view to reuse, and reads it as a
		// TextView.
		return ((TextView) l.getAdapter().getView(i, null, l)).getText().toString();
	}
}
