/*
 * Tests automatic sync against a local SyncServer. Notes, their attachments and calendar sheets
 * must be uploaded by the passes DataFlusher starts, and later passes must resend only what
 * changed. setUp points the app at the server, empties shared storage, reopens the note store and
 * signs an account in through AccountResponse.login, so each test begins signed in on Wi-Fi with
 * no pass running. Tests start a pass through flush, start, the editor or the sync dialog, block
 * on SyncState.current with awaitPass, and read the upload counts the server keeps to see whether
 * unchanged data was sent again.
 */
package com.selrara.fiinote.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.selrara.fiinote.dlg.DialogHost;
import com.selrara.fiinote.dlg.DialogHostTest;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.editor.LoginActivity;
import com.selrara.fiinote.model.BoxItem;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.CalendarDoc;
import com.selrara.fiinote.storage.NoteEntry;
import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.StoragePaths;
import com.selrara.fiinote.storage.cloud.CloudAccount;
import com.selrara.fiinote.widgets.Base64Encoder;
import com.selrara.fiinote.widgets.ViewUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class DataFlusherTest {
	private static final String EMAIL = "dee@example.com";
	private SyncServer server;
	private Context c;

	@Before
	public void setUp() throws Exception {
		server = new SyncServer();
		server.start();
		// The app is pointed at this test server's host before settings are initialised.
		AppSettings.serverOverride = server.host();
		AppSettings.init();
		// Both the flusher and SyncState.current are static, so they are cleared here to keep a
		// timer or pass from an earlier test out of this one.
		DataFlusher.reset();
		SyncState.current = null;
		c = RuntimeEnvironment.getApplication();
		StoragePaths.initPaths(c);
		// the app has run once; the shared storage root kept from an earlier test is emptied
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Clears what earlier tests left in the shared storage root; a null listing is skipped by
		// the loop condition.
		File[] old = StoragePaths.externalDir.listFiles();
		for (int i = 0; old != null && i < old.length; i++)
			ViewUtils.deleteRecursive(old[i]);
		NoteStorage.close(true);
		CloudAccount.reset(true);
		StoragePaths.storageMode = -1;
		// The test fails if init returns a value above zero.
		assertTrue(NoteStorage.init(c, true) <= 0);
		AppSettings.load(c);
		network(ConnectivityManager.TYPE_WIFI);
		// signed in as the account dialog does it
		server.addAccount(EMAIL, "pw");
		// The password is sent as the hex of its MD5 digest. A resultCode of 0 is required before
		// the response is stored in CloudAccount.
		AccountResponse r = AccountResponse.login(EMAIL, Base64Encoder.toHex(MessageDigest.getInstance("MD5").digest("pw".getBytes("UTF-8"))), "", null);
		assertEquals(0, r.resultCode);
		CloudAccount.init(c);
		CloudAccount.getInstance().update(r, EMAIL);
	}

	@After
	public void tearDown() throws Exception {
		// A pass runs on its own thread. It is joined for up to 5 s so it does not reach the
		// server after stop().
		SyncState s = SyncState.current;
		if (s != null)
			s.join(5000);
		DataFlusher.reset();
		server.stop();
	}

	/**
	 * Makes the shadow ConnectivityManager report a connected network of the given type, such as
	 * TYPE_MOBILE for the Wi-Fi-only case.
	 */
	private void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/**
	 * Creates a page in the null folder, appends the text and saves it; a failed save fails the
	 * test.
	 */
	private NoteItem newNote(String title, String text) {
		NoteEntry ne = NoteStorage.notesStore().createNote(c, null, title, 0);
		NoteItem n = new NoteItem(ne.folder, ne.id, title, null);
		n.text.append(text);
		assertTrue(n.save(c, true, true, true));
		return n;
	}

	// the pass DataFlusher starts, waited for
	private static SyncState awaitPass() throws InterruptedException {
		SyncState s = SyncState.current;
		assertNotNull("no sync pass started", s);
		// Waits up to 120 s, then requires the pass to have finished.
		s.join(120000);
		assertTrue(s.done);
		return s;
	}

	// the sync interval has passed since the last pass
	private static void intervalPassed() {
		CloudAccount a = CloudAccount.getInstance();
		// Moves lastSyncTime back by the auto-sync interval from the settings, so the interval
		// counts as elapsed without advancing any clock. With a 30-minute interval this subtracts
		// 1,800,000 ms.
		a.lastSyncTime -= AppSettings.load(null).autoSyncInterval;
	}

	@Test
	public void editedNoteIsUploadedWithItsAttachmentThenOnlyChangesAreSent() throws Exception {
		// 30 * 60 * 1000 = 1,800,000 ms, an interval of 30 minutes.
		AppSettings.setAutoSync(30 * 60 * 1000);
		NoteItem trip = newNote("Trip", "Pack the tent");
		byte[] map = {1, 2, 3, 4, 5, 6, 7, 8, 9};
		// The attachment is written as a file inside the note's attachment directory, which is
		// created first.
		File att = new File(trip.getAttachDir(), "map.png");
		att.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(att)) {
			out.write(map);
		}
		NoteItem shop = newNote("Shop", "Bread");

		DataFlusher.flush(c);
		assertEquals(0, awaitPass().result);
		SyncServer.Account acc = server.account(EMAIL);
		SyncServer.Note held = acc.notes.get(trip.id);
		assertNotNull(held);
		assertTrue(held.content, held.content.contains("Pack the tent"));
		assertArrayEquals(map, held.attachments.get("map.png").data);
		// After the first pass each note has been uploaded once.
		assertEquals(1, acc.notes.get(shop.id).uploads);

		shop.text.append(" and milk");
		assertTrue(shop.save(c, true, true, true));
		intervalPassed();
		DataFlusher.flush();
		assertEquals(0, awaitPass().result);
		assertTrue(acc.notes.get(shop.id).content.contains("Bread and milk"));
		// Only the edited note is resent: shop goes from 1 upload to 2, while trip and its
		// attachment both stay at 1.
		assertEquals(2, acc.notes.get(shop.id).uploads);
		assertEquals(1, acc.notes.get(trip.id).uploads);
		assertEquals(1, acc.notes.get(trip.id).attachments.get("map.png").uploads);
	}

	@Test
	public void syncSettingsDecideWhetherAndWhenAPassRuns() throws Exception {
		newNote("Plan", "Monday");
		AppSettings.setAutoSync(0);
		DataFlusher.flush(c);
		// With auto-sync at 0, flush creates neither a flusher nor a pass.
		assertNull(DataFlusher.instance);
		assertNull(SyncState.current);

		// on, Wi-Fi only, on a mobile network: the timer runs but no pass
		AppSettings.setAutoSync(30 * 60 * 1000);
		AppSettings.setOnlyWifiSync(true);
		network(ConnectivityManager.TYPE_MOBILE);
		// The flusher is reset so that the next flush builds a new one under the changed settings.
		DataFlusher.reset();
		DataFlusher.flush(c);
		assertNotNull(DataFlusher.instance);
		// A flusher exists but no pass has started, because the network is mobile and sync is
		// Wi-Fi only.
		assertNull(SyncState.current);

		// any network: the next tick of the interval runs the pass
		AppSettings.setOnlyWifiSync(false);
		// On the 30-minute interval, idling 29 minutes starts no pass; the next minute reaches the
		// tick that does.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(29));
		assertNull(SyncState.current);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertEquals(0, awaitPass().result);
		// The single note saved at the start reaches the server.
		assertEquals(1, server.account(EMAIL).notes.size());
	}

	@Test
	public void calendarSheetIsUploadedOnceUntilItChanges() throws Exception {
		AppSettings.setAutoSync(30 * 60 * 1000);
		// The sheet holds one pen stroke with two points; its bounds are updated before it is
		// added, and relayoutPending is set before the save.
		CalendarDoc sheet = new CalendarDoc("20261216");
		BoxItem pen = new BoxItem(0, 0xff112233, 3f);
		pen.addPoint(10, 20, (short) 100);
		pen.addPoint(30, 40, (short) 200);
		pen.updateBounds();
		sheet.store.addItem(pen);
		sheet.store.relayoutPending = true;
		assertTrue(sheet.save(c));

		DataFlusher.flush(c);
		assertEquals(0, awaitPass().result);
		SyncServer.Sheet held = server.account(EMAIL).sheets.get("20261216");
		assertNotNull(held);
		// The server must hold exactly the text sheet.toText() produces.
		assertEquals(sheet.toText(), held.text);

		// A new note gives the second pass something to send, while the unchanged sheet keeps its
		// single upload.
		newNote("Other", "x");
		intervalPassed();
		DataFlusher.flush();
		assertEquals(0, awaitPass().result);
		assertEquals(1, server.account(EMAIL).sheets.get("20261216").uploads);
	}

	@Test
	public void aPassRunsAfterTheIntervalFollowingTheEditorsPageSwitch() throws Exception {
		// 15 * 60 * 1000 = 900,000 ms, an interval of 15 minutes.
		AppSettings.setAutoSync(15 * 60 * 1000);
		newNote("Plan", "Monday");
		ActivityController<FiiNote> c = Robolectric.buildActivity(FiiNote.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		// Polls for up to 2400 × 50 ms, about 120 s, until the launched editor has loaded its page
		// and a pass has finished; the launch alone is what starts that pass.
		for (int i = 0; i < 2400 && !(AppSettings.currentNote != null && AppSettings.currentNote.isLoaded() && SyncState.current != null && SyncState.current.done); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		SyncState first = awaitPass();
		c.get().handleKey(1, true);
		c.get().editor.getText().append(" and Tuesday");
		// the edit is saved on leaving, and the page shown again on coming back
		c.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		// The interval is marked as elapsed, and then 15 minutes are idled so the timer fires.
		intervalPassed();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
		// A new pass object must have replaced the one from launch.
		assertTrue(SyncState.current != first);
		assertEquals(0, awaitPass().result);
		assertTrue(server.account(EMAIL).notes.get(AppSettings.currentNote.id).content.contains("Monday and Tuesday"));
	}

	@Test
	public void signingInAgainAfterTheSessionRanOutSendsOnlyWhatChanged() throws Exception {
		NoteItem n = newNote("Plan", "Monday");
		DataFlusher.start();
		assertEquals(0, awaitPass().result);
		// 31 days in ms is 31 × 24 × 3600 × 1000 = 2,678,400,000. This exceeds int range, so the L
		// makes the product a long.
		CloudAccount.getInstance().loginTime -= 31 * 24 * 3600 * 1000L;
		// the account link asks to sign in again; then Synchronize
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		DialogHostTest.signIn(login, EMAIL, "pw");
		assertTrue(login.isFinishing());
		// Showing dialog 0 on a plain activity must start a pass, which awaitPass then waits for.
		DialogHost.show(Robolectric.buildActivity(android.app.Activity.class).setup().get(), 0);
		assertEquals(0, awaitPass().result);
		// The note, unchanged since the first pass, still has only one upload after signing in
		// again.
		assertEquals(1, server.account(EMAIL).notes.get(n.id).uploads);
	}
}

