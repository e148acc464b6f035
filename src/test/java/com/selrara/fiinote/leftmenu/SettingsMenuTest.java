/*
 * Robolectric tests that drive the side menu's settings panel in both the browser and the editor.
 * Each test clicks rows, then checks that the choice is written to AppSettings, applied to the
 * running activity, and read back after AppSettings.init() stands in for a restart. Every test
 * starts from the state set in mountStorage(). Browser tests reach the panel through
 * openInBrowser(), and editor tests through startEditor() followed by openSettings() or
 * openAdvanced(). Account tests start a local SyncServer, point AppSettings.serverOverride at it
 * and stop it in a finally block, while background work is awaited by alternating main-looper
 * idling with short sleeps in startEditor() and waitFor().
 */
package com.selrara.fiinote.leftmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.selrara.fiinote.R;
import com.selrara.fiinote.browser.BrowserActivity;
import com.selrara.fiinote.dlg.DialogHost;
import com.selrara.fiinote.dlg.DialogHostTest;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteEntry;
import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.cloud.CloudAccount;

import java.io.File;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.SyncServer;

// Settings from the side menu's quick-launch strip: choices are kept across a restart and applied.
@RunWith(RobolectricTestRunner.class)
public class SettingsMenuTest {
	/**
	 * Applies the state that BrowserActivityTest.freshInstall() sets up before every test, so each
	 * test begins from that same state rather than from what an earlier test left behind.
	 */
	@Before
	public void mountStorage() {
		com.selrara.fiinote.browser.BrowserActivityTest.freshInstall();
	}

	/** The browser on a set-up storage, its side menu's strip holding the settings button, tapped. */
	private static BrowserActivity openInBrowser() {
		// A bare Activity serves only as the context for NoteStorage.init before the browser
		// exists; the assertion accepts only results of zero or below.
		android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
		assertTrue(NoteStorage.init(host, true) <= 0);
		BrowserActivity a = Robolectric.buildActivity(BrowserActivity.class, new Intent()).setup().get();
		// Idling the main looper runs the browser's posted startup work before its views are
		// looked up.
		shadowOf(Looper.getMainLooper()).idle();
		// the strip as the launch editor saves it, with the settings button
		ArrayList<LaunchItem> saved = new ArrayList<LaunchItem>();
		// Saving a one-item strip with type 5 makes the settings button the strip's only entry,
		// which is why child 0 of ql_scroll_root is the one clicked below.
		LaunchItem item = new LaunchItem();
		item.type = 5;
		saved.add(item);
		QuickLaunchPanel.saveLaunchItems(a, saved);
		View other = a.findViewById(R.id.menuOther);
		// A tap is synthesised as DOWN then UP 50 ms apart at (1, 1) on menuOther; the idle
		// afterwards lets the side menu build its strip before ql_scroll_root is searched.
		long t = SystemClock.uptimeMillis();
		other.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		other.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();

		((ViewGroup) a.findViewById(R.id.ql_scroll_root)).getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Checking the nested page's layout id confirms that the settings panel, not another
		// panel, is what the click opened.
		assertEquals(R.layout.nest_menu_set_layout, a.pageScrollFrame.getLayoutId());
		return a;
	}

	@Test
	public void autoSyncChoiceKeptAcrossRestart() {
		BrowserActivity a = openInBrowser();
		// The click toggles the interval, so it must differ from the value before; the row's
		// selected state follows it, unselected exactly when the interval is 0.
		int before = AppSettings.load(a).autoSyncInterval;
		a.findViewById(R.id.set_auto_sync).performClick();
		int after = AppSettings.load(a).autoSyncInterval;
		assertTrue(before != after);
		assertEquals(after == 0, !a.findViewById(R.id.set_auto_sync).isSelected());
		// a restart reads the settings back
		AppSettings.init();
		// AppSettings.init() above dropped the in-memory settings, so this load reads what the
		// click persisted.
		assertEquals(after, AppSettings.load(a).autoSyncInterval);
	}
	@Test
	public void unlinkInSettingsSignsOutAndLeavesOnlyTheLinkButton() throws Exception {
		SyncServer server = new SyncServer();
		server.start();
		try {
			// serverOverride sends the app's requests to the local server, which must already hold
			// the account before the login below.
			AppSettings.serverOverride = server.host();
			server.addAccount("ivy@example.com", "pw");
			Activity host = Robolectric.buildActivity(Activity.class).setup().get();
			assertTrue(NoteStorage.init(host, true) <= 0);
			// The account is signed in directly, with the password sent as the hex string of its
			// MD5 digest, so the settings panel opens already linked and shows the unlink row.
			CloudAccount.getInstance().update(com.selrara.fiinote.sync.AccountResponse.login("ivy@example.com",
					com.selrara.fiinote.widgets.Base64Encoder.toHex(java.security.MessageDigest.getInstance("MD5").digest("pw".getBytes("UTF-8"))), "", null), "ivy@example.com");
			BrowserActivity a = openInBrowser();
			assertTrue(a.findViewById(R.id.set_unlink).isShown());
			// The unlink click raises a confirmation dialog; its positive button signs out, and
			// the idle lets the panel redraw its account rows.
			a.findViewById(R.id.set_unlink).performClick();
			((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(CloudAccount.getInstance().token);
			assertTrue(a.findViewById(R.id.set_link).isShown());
			assertFalse(a.findViewById(R.id.set_unlink).isShown());
		} finally {
			server.stop();
		}
	}

	@Test
	public void signingInOrOutFromTheSettingsShowsTheAccountAsItNowIs() throws Exception {
		SyncServer server = new SyncServer();
		server.start();
		try {
			AppSettings.serverOverride = server.host();
			// reset(true) makes the test start signed out, so the panel shows the link row first.
			CloudAccount.reset(true);
			server.addAccount("ivy@example.com", "pw");
			BrowserActivity a = openInBrowser();
			a.findViewById(R.id.set_link).performClick();
			// After signing in through the dialog, the user row replaces the link row, and the
			// user row's own dialog then offers sign out.
			DialogHostTest.signIn(a, "ivy@example.com", "pw");
			assertTrue(a.findViewById(R.id.set_user).isShown());
			assertFalse(a.findViewById(R.id.set_link).isShown());
			// the user row's account dialog signs out
			a.findViewById(R.id.set_user).performClick();
			DialogHostTest.button(ShadowAlertDialog.getLatestAlertDialog(), a.getString(R.string.sign_out)).performClick();
			idle();
			assertTrue(a.findViewById(R.id.set_link).isShown());
			assertFalse(a.findViewById(R.id.set_user).isShown());
		} finally {
			// DialogHost.release() sits in the finally block as well, so it runs even when an
			// assertion fails.
			DialogHost.release();
			server.stop();
		}
	}

	@Test
	public void theUserRowShowsTheAccountsStorageAsTheAccountDialogDoes() throws Exception {
		SyncServer server = new SyncServer();
		server.start();
		try {
			AppSettings.serverOverride = server.host();
			server.addAccount("ivy@example.com", "pw");
			Activity host = Robolectric.buildActivity(Activity.class).setup().get();
			assertTrue(NoteStorage.init(host, true) <= 0);
			CloudAccount.getInstance().update(com.selrara.fiinote.sync.AccountResponse.login("ivy@example.com",
					com.selrara.fiinote.widgets.Base64Encoder.toHex(java.security.MessageDigest.getInstance("MD5").digest("pw".getBytes("UTF-8"))), "", null), "ivy@example.com");
			BrowserActivity a = openInBrowser();
			// The expected text is built from 0 bytes used against the server's quota; quotaKb
			// times 1024L gives bytes as a long, so a quota of 2,097,152 kB or more cannot
			// overflow an int.
			String used = android.text.format.Formatter.formatFileSize(a, 0);
			String quota = android.text.format.Formatter.formatFileSize(a, server.quotaKb * 1024L);
			assertTrue(((android.widget.TextView) a.findViewById(R.id.set_user)).getText().toString().contains(a.getString(R.string.storage_usage, used, quota)));
		} finally {
			server.stop();
		}
	}

	@Test
	public void lockPatternFromTheBrowserShowsThePatternWindow() {
		BrowserActivity a = openInBrowser();
		// row(..., -1) is the last child of set_edit_settings, the advanced row.
		row(a, R.id.set_edit_settings, -1).performClick(); // advanced
		idle();
		a.findViewById(R.id.set_lockpattern).performClick();
		idle();
		// Both the lock screen and its pattern view must be up; one showing without the other
		// fails the test.
		assertTrue(a.lockScreen.isShowing());
		assertTrue(a.findViewById(R.id.lock_pattern).isShown());
	}

	@Test
	public void screenLockConfirmedForTheNotesLockAsksAnUnpaidUserToBuy() {
		BrowserActivity a = openInBrowser();
		// Marking the keyguard and device as secure lets the lock bar's finger button ask the
		// system to confirm the screen lock, which the test answers with RESULT_OK.
		shadowOf(a.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
		shadowOf(a.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
		row(a, R.id.set_edit_settings, -1).performClick(); // advanced
		idle();
		a.findViewById(R.id.set_lockpattern).performClick();
		a.findViewById(R.id.lock_bar_finger).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
		shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, null);
		idle();
		// After the confirmation the notes lock stays unset, and the next started activity carries
		// the app's own fiinote_open link instead.
		assertNull(com.selrara.fiinote.storage.ActivityHelper.instance.getLock("##notes/", "##all"));
		assertEquals("fiinote_open://21", shadowOf(a).getNextStartedActivity().getData().toString());
	}

	@Test
	public void fileLocationFromTheBrowserShowsTheLocationInUse() {
		BrowserActivity a = openInBrowser();
		// Index 0 of set_page_settings is the general row.
		row(a, R.id.set_page_settings, 0).performClick(); // general
		idle();
		a.findViewById(R.id.set_filelocation).performClick();
		idle();
		// the window covers the whole screen, the open settings too, with the location in use checked
		int[] at = new int[2];
		a.findViewById(R.id.storage_window).getLocationInWindow(at);
		assertEquals(0, at[0]);
		assertTrue(a.findViewById(R.id.storage_window).isShown());
		assertTrue(((RadioButton) a.findViewById(R.id.priv_save)).isChecked());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the editor from the launcher and waits (a few seconds at most) for its page. */
	private static ActivityController<FiiNote> startEditor() throws InterruptedException {
		// The launcher intent starts the editor as a home-screen launch would. The loop then waits
		// until the current note is loaded and the editor holds text, polling up to 2400 times
		// with a 50 ms sleep each, about two minutes of sleep at most.
		ActivityController<FiiNote> c = Robolectric.buildActivity(FiiNote.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		for (int i = 0; i < 2400 && !(AppSettings.currentNote != null && AppSettings.currentNote.isLoaded() && c.get().editor.length() > 0); i++) {
			idle();
			Thread.sleep(50);
		}
		idle();
		return c;
	}

	/**
	 * A negative index counts from the end: with 6 rows, -1 gives child 5, so callers can name the
	 * last row without knowing how many rows there are.
	 */
	private static View row(Activity a, int group, int index) {
		ViewGroup rows = (ViewGroup) a.findViewById(group);
		return rows.getChildAt(index < 0 ? rows.getChildCount() + index : index);
	}

	/** The editor's side menu opened by its handle on the page, then the strip's settings button. */
	private static void openSettings(FiiNote a) {
		// Only the first start shows the guide, so its OK button is clicked only when it exists;
		// the two-second idle then lets delayed work after closing it finish.
		if (a.findViewById(R.id.guide_ok) != null) // the first start's guide
			a.findViewById(R.id.guide_ok).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		ArrayList<LaunchItem> strip = new ArrayList<LaunchItem>();
		LaunchItem item = new LaunchItem();
		item.type = 5;
		strip.add(item);
		QuickLaunchPanel.saveLaunchItems(a, strip);
		// the side menu handle on the page, dragged to the right, then the strip's settings button
		a.editor.draw(new Canvas(Bitmap.createBitmap(a.editor.getWidth(), a.editor.getHeight(), Bitmap.Config.ARGB_8888)));
		// Positions are dp scaled by density: with density 2 and viewHeight 1600, the drag runs at
		// y 1374 from x 10 to x 210, a 100 dp swipe to the right that starts 5 dp from the edge.
		float d = AppSettings.density, y = a.viewHeight - 113 * d;
		long t = SystemClock.uptimeMillis();
		a.editor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5 * d, y, 0));
		a.editor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 105 * d, y, 0));
		a.editor.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 105 * d, y, 0));
		idle();
		((ViewGroup) a.findViewById(R.id.ql_scroll_root)).getChildAt(0).performClick();
		idle();
		assertEquals(R.layout.nest_menu_set_layout, a.pageScrollFrame.getLayoutId());
	}

	/** Settings, then its advanced row. */
	private static void openAdvanced(FiiNote a) {
		openSettings(a);
		// The last edit row opens the advanced panel, whose layout id tells it apart from the
		// settings page.
		row(a, R.id.set_edit_settings, -1).performClick();
		idle();
		assertEquals(R.layout.nest_menu_usage_layout, a.pageScrollFrame.getLayoutId());
	}

	@Test
	public void signingInFromSettingsLinkLeavesTheEditorRunning() throws Exception {
		SyncServer server = new SyncServer();
		server.start();
		try {
			AppSettings.serverOverride = server.host();
			CloudAccount.reset(true);
			server.addAccount("ann@example.com", "secret1");
			FiiNote a = startEditor().get();
			openSettings(a);
			a.findViewById(R.id.set_link).performClick();
			DialogHostTest.signIn(a, "ann@example.com", "secret1");
			// The token after sign-in equals the server account's id, and the editor stays open
			// instead of finishing.
			assertEquals(server.account("ann@example.com").id, CloudAccount.getInstance().token);
			assertFalse(a.isFinishing());
		} finally {
			DialogHost.release();
			server.stop();
		}
	}

	@Test
	public void editorOptionsKeptAcrossRestartAndApplied() throws Exception {
		ActivityController<FiiNote> c = startEditor();
		FiiNote a = c.get();
		openAdvanced(a);
		// advanced: portrait screen and full screen
		((Spinner) a.findViewById(R.id.screen_orientation)).setSelection(2);
		idle();
		// Spinner position 2 requests portrait, and the running activity takes it at once.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
		a.findViewById(R.id.set_full_screen).performClick();
		// back to the settings; edit... shows the input rows: keyboard without suggestions
		a.pageScrollFrame.goBack();
		idle();
		// The first click on edit row 0 shows the input rows, and the second, on the new row 0,
		// opens the keyboard panel.
		row(a, R.id.set_edit_settings, 0).performClick();
		row(a, R.id.set_edit_settings, 0).performClick();
		idle();
		assertEquals(R.layout.nest_menu_keyboard_layout, a.pageScrollFrame.getLayoutId());
		a.findViewById(R.id.kb_no_suggestion).performClick();
		// paint (back shows the input rows again): smooth strokes
		a.pageScrollFrame.goBack();
		idle();
		// Row 2 of the input rows opens the paint panel; the old smoothPaint is kept so the
		// flipped value can be checked after the restart.
		row(a, R.id.set_edit_settings, 2).performClick();
		idle();
		assertEquals(R.layout.nest_menu_paint_layout, a.pageScrollFrame.getLayoutId());
		boolean smooth = AppSettings.load(a).smoothPaint;
		a.findViewById(R.id.paint_smooth_check).performClick();

		// a restart reads them back and applies them
		c.pause().stop().destroy();
		// Destroying the editor and calling AppSettings.init() makes the new editor take every
		// choice from storage, not from memory.
		AppSettings.init();
		FiiNote b = startEditor().get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, b.getRequestedOrientation());
		assertTrue((b.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
		assertEquals(!smooth, AppSettings.load(b).smoothPaint);
		// The input type is checked after handleKey(1, true), and must then carry the
		// no-suggestions flag chosen in the keyboard panel.
		b.handleKey(1, true);
		idle();
		assertTrue((b.editor.getInputType() & InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) != 0);
	}

	/** The red pixels about the text cursor, over two blinks of it. */
	private static int redAtCursor(FiiNote a) {
		// getLayoutSelectionCenter gives the cursor centre in layout units, and multiplying by the
		// editor's zoom gives pixels; a 10 by 10 pixel box around that point is scanned.
		float[] p = new float[2];
		a.editor.getLayoutSelectionCenter(p);
		int n = 0;
		// Two frames drawn 500 ms apart are summed, so one frame drawn while the blinking cursor
		// is hidden cannot alone make the count zero; only pixels exactly 0xffff0000 count.
		for (int i = 0; i < 2; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
			Bitmap b = Bitmap.createBitmap(a.editor.getWidth(), a.editor.getHeight(), Bitmap.Config.ARGB_8888);
			a.editor.draw(new Canvas(b));
			for (int y = (int) (p[1] * a.editor.zoom) - 5; y < p[1] * a.editor.zoom + 5; y++)
				for (int x = (int) (p[0] * a.editor.zoom) - 5; x < p[0] * a.editor.zoom + 5; x++)
					if (b.getPixel(x, y) == 0xffff0000)
						n++;
		}
		return n;
	}

	/**
	 * Native graphics mode makes draw() produce real pixels for redAtCursor to read.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void textCursorIsRedOnlyWhileTheSettingIsOn() throws Exception {
		FiiNote a = startEditor().get();
		openAdvanced(a);
		a.handleKey(1, true);
		a.editor.requestFocus();
		// The cursor is placed at offset 3 after focus so a text cursor is drawn; more than 5 red
		// pixels means it is drawn red, and 0 after the click means it no longer is.
		a.editor.setSelection(3);
		idle();
		assertTrue(redAtCursor(a) > 5);
		// the setting off: the cursor takes the text's colour
		a.findViewById(R.id.set_red_cursor).performClick();
		assertEquals(0, redAtCursor(a));
	}

	/** Waits (60 s at most) for the app's background work. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// 1200 polls with a 50 ms sleep bound the wait to about 60 s; the final assertion fails
		// the test if the condition never became true.
		for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
			idle();
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}

	/** General, backup: into the device's folder Backups, as the system's folder picker returns it; the folder once the zip is written. */
	private static File backUp(Activity a) throws InterruptedException {
		row(a, R.id.set_page_settings, 0).performClick();
		idle();
		a.findViewById(R.id.set_backup).performClick();
		// The backup asks for a folder with ACTION_OPEN_DOCUMENT_TREE; the test answers with the
		// tree URI of primary storage's Backups folder, which maps to the Backups directory under
		// external storage checked below.
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ABackups")));
		File dir = new File(Environment.getExternalStorageDirectory(), "Backups");
		// The backup counts as done when Backups holds exactly one file and the latest dialog is
		// no longer a progress dialog, so the zip is complete before a caller reads it.
		waitFor(() -> dir.list() != null && dir.list().length == 1 && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		return dir;
	}

	@Test
	public void backupFromSettingsThenRestoreBringsDeletedPageBack() throws Exception {
		FiiNote a = EditorSettingsMenuTest.openFromStrip(5).get();
		// a page of the help notebook, not the one open in the editor
		ArrayList<NoteEntry> pages = new ArrayList<NoteEntry>();
		NoteStorage.notesStore().collectAll(pages);
		// The deleted page must not be the one open in the editor, so the second page is taken
		// when the first is current; its text is kept to compare after the restore.
		NoteEntry gone = pages.get(pages.get(0).id.equals(AppSettings.currentNote.id) ? 1 : 0);
		String text = NoteItem.load(gone, 0, false, false).text.toString();
		File dir = backUp(a);

		// Checking that find() returns null after the delete proves the restore, not a leftover,
		// brings the page back.
		assertTrue(NoteStorage.deletePage(a, gone.folder, gone.id, true));
		assertNull(NoteStorage.notesStore().find(gone.id));
		// restore, from zip: the backup as the system's file picker returns it
		a.findViewById(R.id.set_restore).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Item 1 of the restore dialog picks a zip; the picker asks for application/zip and gets a
		// document URI whose %2F encodes the slash between Backups and the zip's name.
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals("application/zip", pick.getType());
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/document/primary%3ABackups%2F" + dir.list()[0])));
		// notesStore() is checked for null first, since the store may be absent while the restore
		// runs.
		waitFor(() -> NoteStorage.notesStore() != null && NoteStorage.notesStore().find(gone.id) != null);
		assertEquals(text, NoteItem.load(NoteStorage.notesStore().find(gone.id), 0, false, false).text.toString());
	}

	@Test
	public void backupFromSettingsInTheBrowserWritesTheZip() throws Exception {
		// makePages returns page ids; the zip must hold an entry whose name contains the first
		// one.
		String id = com.selrara.fiinote.browser.BrowserActivityTest.makePages("alpha")[0];
		BrowserActivity a = openInBrowser();
		File dir = backUp(a);
		try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(dir.listFiles()[0])) {
			assertTrue(zip.stream().anyMatch(e -> e.getName().contains(id)));
		}
	}

	@Test
	public void theBackupsNameDialogSharesTheZip() throws Exception {
		BrowserActivity a = openInBrowser();
		File zip = backUp(a).listFiles()[0];
		// the dialog that tells where the backup went: its share button sends the zip
		android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The latest alert dialog is the one telling where the backup went; its neutral button
		// shares the zip.
		d.getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		// The started activity wraps the send intent in EXTRA_INTENT, as a chooser does; its
		// stream URI must end with the zip's file name.
		Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(zip.getName()));
	}

	@Test
	public void neverSleepKeepsTheEditorOpenAndIsKeptAcrossRestart() throws Exception {
		ActivityController<FiiNote> c = startEditor();
		FiiNote a = c.get();
		openAdvanced(a);
		((Spinner) a.findViewById(R.id.sleep)).setSelection(5); // never
		idle();
		// Position 5 is never; after a user interaction, an hour of looper time passes without the
		// editor finishing.
		a.onUserInteraction();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(60));
		assertTrue(!a.isFinishing());
		// a restart shows the choice again
		c.pause().stop().destroy();
		AppSettings.init();
		FiiNote b = startEditor().get();
		openAdvanced(b);
		assertEquals(5, ((Spinner) b.findViewById(R.id.sleep)).getSelectedItemPosition());
	}

	@Test
	public void guideResetOffersToShowTheHelpAgainOnceItWasClosed() {
		BrowserActivity a = openInBrowser();
		// a user who has closed every help
		AppSettings.setHelpTextbox(false);
		AppSettings.setHelpNotebook(false);
		AppSettings.setHelpNotify(false);
		AppSettings.setHelpDpi(false);
		AppSettings.setHelpStorage(false);
		row(a, R.id.set_page_settings, 0).performClick(); // general
		idle();
		// With every help flag off the guide row is enabled; clicking it turns the helps back on
		// and disables the row.
		View guide = row(a, R.id.set_settings23, 0);
		assertTrue(guide.isEnabled());
		guide.performClick();
		assertTrue(AppSettings.load(a).helpNotebook && AppSettings.load(a).helpStorage);
		assertTrue(!guide.isEnabled());
	}

	@Test
	public void textBoxHelpShowsOnceFromThePagesAddButton() throws Exception {
		FiiNote a = startEditor().get();
		// The first start's guide is closed first, so the dialog checked later can only be the
		// text box help.
		a.findViewById(R.id.guide_ok).performClick();
		idle();
		// text boxes from the keyboard, then the add button at the page's corner
		a.handleKey(1, true);
		a.handleKey(5, true);
		idle();
		assertTrue(!a.dialogHelper.isShowing());
		a.editor.draw(new Canvas(Bitmap.createBitmap(a.editor.getWidth(), a.editor.getHeight(), Bitmap.Config.ARGB_8888)));
		// The tap lands 27 dp in from getPageCount() and getMarginBottom(); with density 2 that is
		// 54 px from each.
		float x = a.getPageCount() - 27 * AppSettings.density, y = a.getMarginBottom() - 27 * AppSettings.density;
		long t = SystemClock.uptimeMillis();
		a.editor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		a.editor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
		// the text box help shows, once
		assertTrue(a.dialogHelper.isShowing());
		// The help shows on that tap and helpTextbox turns false, so it will not show again.
		assertTrue(!AppSettings.load(a).helpTextbox);
	}

	@Test
	public void textBoxFirstMakesTheKeyboardModeOpenTextBoxes() throws Exception {
		FiiNote a = startEditor().get();
		openAdvanced(a);
		// With text box first turned on, the menu is closed so the mode popup can be opened from
		// the top menu's scroll buttons.
		a.findViewById(R.id.set_textboxfirst).performClick();
		a.pageScrollFrame.closeMenu(true);
		idle();
		// the mode menu offers keyboard+, which opens text boxes
		a.topMenuController.showPopupMenu(a.topMenuController.scrollButtons);
		android.widget.ListView list = (android.widget.ListView) shadowOf(a.getApplication()).getLatestPopupWindow().getContentView();
		// With the setting on, item 0 reads the keyboard label plus "+", and choosing it sets
		// currentMode to 5.
		assertEquals(a.getString(R.string.keyboard) + "+", list.getAdapter().getItem(0).toString());
		list.performItemClick(null, 0, 0);
		idle();
		assertEquals(5, a.currentMode);
	}

	@Test
	public void fullScreenSetInTheBrowserTakesTheEditorFullScreenWhenALinkBringsItBack() throws Exception {
		ActivityController<FiiNote> c = startEditor();
		// The page id is kept so the link below can reopen that page; full screen is off at first.
		String page = AppSettings.currentNote.id;
		assertEquals(0, c.get().getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
		// The editor is paused and stopped, not destroyed, so the same controller can be brought
		// back by the link.
		c.pause().stop();
		// full screen turned on in the browser's settings, advanced
		BrowserActivity b = openInBrowser();
		row(b, R.id.set_edit_settings, -1).performClick();
		idle();
		b.findViewById(R.id.set_full_screen).performClick();
		// a link to the page brings the editor back, full screen
		c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("fiinote_open://" + page))).restart().resume();
		waitFor(() -> AppSettings.currentNote != null && page.equals(AppSettings.currentNote.id) && AppSettings.currentNote.isLoaded());
		idle();
		assertTrue((c.get().getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
	}

	@Test
	public void aFingerDrawsAgainOnceTheStylusRowTurnsPalmRejectionOff() throws Exception {
		FiiNote a = startEditor().get();
		openSettings(a);
		row(a, R.id.set_edit_settings, 0).performClick(); // Edit...: the stylus rows
		// The loop runs with on equal to 1 and then 0, clicking row 3 each time to flip
		// palmRejected before a finger stroke.
		int before = AppSettings.currentNote.layer.count;
		// Stylus on: a finger draws nothing; off again: it draws
		for (int on = 1; on >= 0; on--) {
			row(a, R.id.set_edit_settings, 3).performClick();
			assertEquals(on == 1, AppSettings.load(a).palmRejected);
			a.pageScrollFrame.closeMenu(true);
			a.handleKey(3, true);
			idle();
			// The stroke is drawn 50 px lower when on is 1, so the two strokes land apart; only
			// the stroke with palm rejection off may add one to layer.count, giving before + 1.
			com.selrara.fiinote.editor.core.EditorTouchHandlerTest.stroke(a.editor, 100, 200 + 50 * on, 150, 202 + 50 * on, 200, 204 + 50 * on);
			a.handleKey(0, true);
			// Settings are reopened only after the first pass, since the second pass ends the
			// loop.
			if (on == 1)
				openSettings(a);
		}
		assertEquals(before + 1, AppSettings.currentNote.layer.count);
	}

	/**
	 * The qualifiers give a 411 by 731 dp screen for both display size tests.
	 */
	@Test
	@org.robolectric.annotation.Config(qualifiers = "w411dp-h731dp")
	public void displaySizeShowsItsWindowOverThePageTheGuideWasShownOn() throws Exception {
		FiiNote a = startEditor().get();
		openSettings(a); // closes the first start's guide
		// Row 1 of the edit rows is display size; its window shows over the page together with the
		// text size guide.
		row(a, R.id.set_edit_settings, 1).performClick();
		idle();
		assertTrue(a.dialogHelper.isShowing());
		assertTrue(a.findViewById(R.id.guide_text_size).isShown());
	}

	@Test
	@org.robolectric.annotation.Config(qualifiers = "w411dp-h731dp")
	public void aTextSizePickedUnderDisplaySizeShowsAtOnceAndClosesItsWindow() throws Exception {
		ActivityController<FiiNote> c = startEditor();
		FiiNote a = c.get();
		float size = a.editor.getTextSize();
		openSettings(a);
		row(a, R.id.set_edit_settings, 1).performClick(); // Display size
		a.findViewById(R.id.guide_text_size).performClick();
		((android.widget.SeekBar) shadowOf(a.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.hw_write_speed)).setProgress(1); // + 10%
		// Progress 1 on the seek bar is +10%, so a text size of 20 becomes 22, matched within
		// 0.01; OK then closes the window.
		a.findViewById(R.id.guide_ok).performClick();
		idle();
		assertEquals(size * 1.1f, c.get().editor.getTextSize(), 0.01f);
		assertFalse(c.get().dialogHelper.isShowing());
	}

	@Test
	public void backFromTheKeyboardPanelShowsTheEditRowsItWasOpenedFrom() throws Exception {
		FiiNote a = startEditor().get();
		openSettings(a);
		row(a, R.id.set_edit_settings, 0).performClick(); // Edit...: the keyboard, handwriting, paint... rows
		row(a, R.id.set_edit_settings, 0).performClick(); // Keyboard
		idle();
		assertEquals(R.layout.nest_menu_keyboard_layout, a.pageScrollFrame.getLayoutId());
		// Back from the keyboard panel returns to the settings layout with the edit rows still
		// expanded, so row 0 still reads the keyboard label.
		a.onBackPressed();
		idle();
		assertEquals(R.layout.nest_menu_set_layout, a.pageScrollFrame.getLayoutId());
		assertEquals(a.getString(R.string.keyboard), ((android.widget.TextView) row(a, R.id.set_edit_settings, 0)).getText().toString());
	}
}
