/*
 * Tests the trial and purchase flow against a local sync server, which each test's setUp makes
 * AppSettings use. launch() empties the shared storage root and resets storage, account and
 * settings so every test starts as a fresh install. await() polls a condition while pumping the
 * main looper, sleeping between rounds so work off the main thread can finish and post back. The
 * tests back-date the trial start to get past its end. They then check that a new page brings the
 * upgrade prompt, that an order stays unpaid, and that exports carry a watermark while the lock
 * cannot be set without signing in.
 */
package com.selrara.fiinote.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.selrara.fiinote.R;
import com.selrara.fiinote.commonviews.ActionPopup;
import com.selrara.fiinote.storage.ActivityHelper;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.StoragePaths;
import com.selrara.fiinote.storage.cloud.CloudAccount;
import com.selrara.fiinote.widgets.ViewUtils;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import standin.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class PayBarControllerTest {
	private SyncServer server;

	@Before
	public void setUp() throws Exception {
		server = new SyncServer();
		server.start();
		// The override is set before AppSettings.init is called. The tests later compare the pay
		// URL against server.host().
		AppSettings.serverOverride = server.host();
		AppSettings.init();
		CloudAccount.reset(true);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	// FiiNote from the launcher on a fresh install (shared storage root emptied)
	static FiiNote launch() throws InterruptedException {
		// Storage must read as mounted before the shared root is listed. listFiles returns null
		// when the directory does not exist, which the loop guards against.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File[] old = StoragePaths.externalDir.listFiles();
		for (int i = 0; old != null && i < old.length; i++)
			ViewUtils.deleteRecursive(old[i]);
		NoteStorage.close(true);
		CloudAccount.reset(true);
		AppSettings.init();
		// Storage mode and the current note are cleared after settings init, so start() opens the
		// app with no page carried over from an earlier test.
		StoragePaths.storageMode = -1;
		AppSettings.currentNote = null;
		return FiiNoteStartTest.start();
	}

	static void await(BooleanSupplier done, long ms) throws InterruptedException {
		// Polls done every 20 ms of sleep. The ms limit counts sleeps, not real elapsed time, so
		// 15000 allows at most 750 rounds. The final idle runs whether or not done became true,
		// which is why callers assert the condition again.
		for (long waited = 0; waited < ms && !done.getAsBoolean(); waited += 20) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static boolean shown(FiiNote note, int id) {
		View v = note.findViewById(id);
		// False both for an id missing from the layout and for a view that is present but not
		// shown, for example under a hidden ancestor.
		return v != null && v.isShown();
	}

	@Test
	public void trialRunsOnAFreshInstallAndItsEndShowsThePurchasePrompt() throws Exception {
		long start = System.currentTimeMillis();
		FiiNote note = launch();
		// trialDate is stamped during launch, so it cannot be earlier than the time taken just
		// before.
		assertTrue(AppSettings.load(note).trialDate >= start);
		assertFalse(shown(note, R.id.cad_bar));
		assertFalse(AppSettings.isDeviceValid(note));

		// eight days later, no licence: a new page brings the upgrade prompt
		AppSettings.setTrialDate(System.currentTimeMillis() - 8 * 86400000L);
		// Duplicating the page counts as the new page that brings the upgrade prompt once the
		// trial is over.
		note.duplicatePage();
		await(() -> shown(note, R.id.cad_bar), 15000);
		assertTrue(shown(note, R.id.cad_bar));
		assertEquals(note.getString(R.string.upgrade_to_full), ((TextView) note.findViewById(R.id.cad_title)).getText().toString());
		note.findViewById(R.id.cad_yes).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Accepting the prompt opens the layout controller's panel, but nothing is bought, so the
		// device stays unlicensed and has no device id.
		assertTrue(note.layoutController.isShowing());
		assertFalse(AppSettings.isDeviceValid(note));
		assertNull(AppSettings.getDeviceId());
	}

	@Test
	public void orderFromThePayBarStaysUnpaid() throws Exception {
		FiiNote note = launch();
		PayBarController.show(note, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(note.layoutController.isShowing());

		note.findViewById(R.id.pb_menu_alipay).performClick();
		// The pay button starts a chooser. The page intent is read from EXTRA_INTENT when present,
		// and otherwise the started intent's own data is used. Its URL must go to this server's
		// pay page.
		Intent chooser = shadowOf(note).getNextStartedActivity();
		assertNotNull(chooser);
		Intent page = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		String url = (page != null ? page : chooser).getDataString();
		assertTrue(url, url.startsWith("https://" + server.host() + "/pay/conetime_f.jsp?"));

		// the bar polls once and offers "I have paid"
		await(() -> shown(note, R.id.pb_result_bar), 15000);
		assertTrue(shown(note, R.id.pb_result_bar));
		note.findViewById(R.id.pb_menu_paid).performClick();
		// The dialog message must start with the error prompt text followed by this marker.
		String error = note.getString(R.string.prompt_error) + "[o:";
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith(error), 15000);
		// The server counts requests by path. This count is read only after the error dialog
		// appears, so it covers every check made up to then.
		assertEquals(1, server.count("/pay/checkpay.jsp"));
		String msg = String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(msg, msg.startsWith(error));
		assertFalse(AppSettings.isDeviceValid(note));
		assertNull(AppSettings.getDeviceId());
	}

	static ListView list(View v) {
		// Depth-first search for the first ListView in a view tree, returning v itself when it is
		// one. It returns null when none is found, for example for a leaf view that is not a list.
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

	/** Draws a pattern across the lock window's dots: the top row, then down the right column. */
	static void drawPattern(View pad) {
		// The pad is split into a 3 × 3 grid with a dot at each cell's centre. On a 300 px square
		// pad the first dot is at (50, 50) and the last at (250, 250).
		float w = pad.getWidth() / 3f, h = pad.getHeight() / 3f;
		float[][] dots = { { 0.5f, 0.5f }, { 1.5f, 0.5f }, { 2.5f, 0.5f }, { 2.5f, 1.5f }, { 2.5f, 2.5f } };
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < dots.length; i++)
			pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
					dots[i][0] * w, dots[i][1] * h, 0));
		// UP at the last dot ends the pattern, and the idle then runs whatever the lock screen
		// posts in response.
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 2.5f * w, 2.5f * h, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pastTheTrialExportsCarryTheWatermarkAndTheLockStaysClosed() throws Exception {
		FiiNote note = launch();
		// 61 days in milliseconds is 5,270,400,000, which is beyond int's range, so the L suffix
		// is needed for the product.
		AppSettings.setTrialDate(System.currentTimeMillis() - 61 * 86400000L);
		String help = AppSettings.currentNote.id;
		note.duplicatePage();
		// Waits until the duplicate is the current, loaded page. Comparing with the captured id
		// rules out the original page still being current.
		await(() -> AppSettings.currentNote != null && !help.equals(AppSettings.currentNote.id) && AppSettings.currentNote.isLoaded(), 15000);
		note.handleKey(1, true);
		note.editor.getText().append("a page to share");
		// The page is saved with its appended text before the share menu is opened.
		note.saveState(true);

		// the page shared as an image carries the grey "From FiiNote" strip at its foot
		shadowOf(note).clearNextStartedActivities();
		ActionPopup.showShare(note, note.topMenuController.otherButton);
		shadowOf(Looper.getMainLooper()).idle();
		// The share menu is the most recently added window. list() finds its ListView, and item 0
		// is the share-as-image choice.
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(note.getWindowManager())).getViews();
		shadowOf(list(windows.get(windows.size() - 1))).performItemClick(0);
		// A one-element array lets the lambda keep the intent it polls for, since a lambda cannot
		// assign a local variable.
		Intent[] chooser = new Intent[1];
		await(() -> (chooser[0] = shadowOf(note).getNextStartedActivity()) != null, 15000);
		Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
		Bitmap shared = BitmapFactory.decodeFile(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		// foot is 5 px above the bottom edge. The pixel at x 2 there must have red 0xee ± 4, and
		// more than 20 pixels in the last 100 rows must have red below 0xc0.
		int foot = shared.getHeight() - 5, grey = 0;
		assertEquals(0xee, Color.red(shared.getPixel(2, foot)), 4);
		for (int x = 0; x < shared.getWidth(); x++)
			for (int y = shared.getHeight() - 100; y < shared.getHeight(); y++)
				if (Color.red(shared.getPixel(x, y)) < 0xc0)
					grey++;
		assertTrue(grey > 20);

		// locking the notes (the settings' lock row; its panel's spinners loop under Robolectric, which calls
		// onItemSelected on every setSelection): the pattern is drawn and confirmed, then the subscription asks to sign in
		ActivityHelper.getLockScreen(note).start("##notes/", "##all");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(note.actionHelper.isShowing());
		drawPattern(note.findViewById(R.id.lock_pattern));
		// The pattern is drawn once to set it and again to confirm it.
		drawPattern(note.findViewById(R.id.lock_pattern));
		assertFalse(note.actionHelper.isShowing());
		assertEquals(note.getString(R.string.prompt_need_sign_in), ShadowToast.getTextOfLatestToast());
		// Without sign-in no lock is stored for these arguments.
		assertNull(ActivityHelper.instance.getLock("##notes/", "##all"));
		assertFalse(AppSettings.isDeviceValid(note));
	}
}
