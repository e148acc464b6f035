/*
 * Pins launcher shortcuts through ShortcutHelper, then starts activities with the intents the
 * shortcut manager stores. A page shortcut must open that page in the FiiNote editor. Folder and
 * all-pages shortcuts must make the editor finish and hand over to BrowserActivity at the matching
 * key. startApp wipes storage and settings so each test begins as a fresh install. waitForPage
 * pumps the main looper until the editor shows a loaded page.
 */
package com.selrara.fiinote.shortcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Environment;
import android.os.Looper;

import com.selrara.fiinote.browser.BrowserActivity;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.StoragePaths;
import com.selrara.fiinote.widgets.ViewUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShortcutHelperTest {

	/**
	 * Polls up to 2400 times with 50 ms sleeps, about 120 seconds. It stops once the current note
	 * is loaded, the editor has text and, when id is not null, the current note has that id. It
	 * does not fail on a timeout; the caller's assertions catch that case.
	 */
	private static ActivityController<FiiNote> waitForPage(ActivityController<FiiNote> c, String id) throws InterruptedException {
		// on a fresh install the help notebook is restored first and the editor starts again with it
		for (int i = 0; i < 2400 && !(AppSettings.currentNote != null && AppSettings.currentNote.isLoaded() && c.get().editor.length() > 0
				&& (id == null || id.equals(AppSettings.currentNote.id))); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// One last idle runs work posted by the step that ended the loop.
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	/** A fresh install started from the launcher (help notebook), as FiiNoteStartTest does. */
	private static ActivityController<FiiNote> startApp() throws InterruptedException {
		// The order matters. Storage is marked mounted, the stores are closed, the current note
		// and settings are cleared, and both roots are deleted before the launcher intent is
		// built. This way the start sees no earlier data.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		NoteStorage.close(true);
		AppSettings.currentNote = null;
		AppSettings.init();
		ViewUtils.deleteRecursive(new File(StoragePaths.externalRootPath));
		ViewUtils.deleteRecursive(StoragePaths.getHomeDir(null));
		return waitForPage(Robolectric.buildActivity(FiiNote.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup(), null);
	}

	@Test
	public void pageShortcutIsPinnedAndOpensThePage() throws Exception {
		ActivityController<FiiNote> first = startApp();
		// Any page other than the one shown. With several candidates, the last in key-set order is
		// kept.
		String other = null;
		for (String id : NoteStorage.notesStore().pages.keySet())
			if (!id.equals(AppSettings.currentNote.id))
				other = id;

		Application app = RuntimeEnvironment.getApplication();
		ShortcutHelper.addLinkShortcut(app, other, "Shopping");
		List<ShortcutInfo> pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts();
		assertEquals(1, pinned.size());
		assertEquals("Shopping", pinned.get(0).getShortLabel().toString());
		Intent open = pinned.get(0).getIntent();
		assertEquals(FiiNote.class.getName(), open.getComponent().getClassName());
		// The pinned intent targets FiiNote with this custom action. The second launch below
		// depends on this.
		assertEquals("com.selrara.action.SHORTCUT", open.getAction());
		// The first editor is destroyed, so the shortcut's launch builds a new activity.
		first.pause().stop().destroy();

		// the launcher starts the editor with it: the page shows
		FiiNote a = waitForPage(Robolectric.buildActivity(FiiNote.class, open).setup(), other).get();
		assertEquals(other, AppSettings.currentNote.id);
		// The message shows the editor text on failure. The chosen page is expected to begin with
		// "Calculator".
		assertTrue(a.editor.getText().toString(), a.editor.getText().toString().startsWith("Calculator"));
	}

	@Test
	public void folderAndAllPagesShortcutsOpenTheBrowserThere() throws Exception {
		startApp().pause().stop().destroy();
		Application app = RuntimeEnvironment.getApplication();
		ShortcutHelper.addNoteShortcut(app, "##notes/##Work");
		ShortcutHelper.addNoteShortcut(app, "##notes/##all");
		List<ShortcutInfo> pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts();
		assertEquals(2, pinned.size());
		// the editor hands a folder shortcut on to the browser, which lists that folder
		for (ShortcutInfo s : pinned) {
			FiiNote a = Robolectric.buildActivity(FiiNote.class, s.getIntent()).setup().get();
			// The editor is expected to finish at once and start the browser instead of showing a
			// page.
			assertTrue(a.isFinishing());
			Intent next = shadowOf(a).getNextStartedActivity();
			assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());
			BrowserActivity b = Robolectric.buildActivity(BrowserActivity.class, next).setup().get();
			// A data string ending in "//1" marks the all-pages shortcut; the other shortcut must
			// open the Work folder.
			assertEquals(s.getIntent().getDataString().endsWith("//1") ? "##notes/##all" : "##notes/##Work", b.currentKey);
		}
	}
}
