/*
 * Tests sharing files to a PC through the Send2PC activity. setUp starts a local sync server,
 * points settings at it and empties shared storage. It also initialises note storage and signs an
 * account in through that server so a token is available. Each test saves a note with an
 * attachment, shares both files with an ACTION_SEND_MULTIPLE intent and waits for the device
 * dialog. With a PcReceiver listening under the account token, both files must arrive byte for
 * byte. With no receiver, the search must end showing only the help row, and cancel must stop the
 * search thread.
 */
package com.selrara.fiinote.editor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;

import com.selrara.fiinote.R;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteEntry;
import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.StoragePaths;
import com.selrara.fiinote.storage.cloud.CloudAccount;
import com.selrara.fiinote.sync.AccountResponse;
import com.selrara.fiinote.widgets.Base64Encoder;
import com.selrara.fiinote.widgets.ViewUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.PcReceiver;
import standin.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class PcSendDialogTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private SyncServer server;
	private PcReceiver pc;
	private Context c;

	@Before
	public void setUp() throws Exception {
		server = new SyncServer();
		server.start();
		AppSettings.serverOverride = server.host();
		AppSettings.init();
		AppSettings.sendToPcAddress = "127.0.0.1";
		c = RuntimeEnvironment.getApplication();
		StoragePaths.initPaths(c);
		// the app has run once; the shared storage root kept from an earlier test is emptied
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File[] old = StoragePaths.externalDir.listFiles();
		for (int i = 0; old != null && i < old.length; i++)
			ViewUtils.deleteRecursive(old[i]);
		NoteStorage.close(true);
		CloudAccount.reset(true);
		StoragePaths.storageMode = -1;
		// Storage mode is reset to -1 and the account cleared just before, so init starts from
		// nothing; its result must not be positive.
		assertTrue(NoteStorage.init(c, true) <= 0);
		server.addAccount("eve@example.com", "pw");
		// The password goes to login as the hex of its MD5 digest. The response is stored in
		// CloudAccount so its token exists for the receiver.
		AccountResponse r = AccountResponse.login("eve@example.com", Base64Encoder.toHex(MessageDigest.getInstance("MD5").digest("pw".getBytes("UTF-8"))), "", null);
		CloudAccount.init(c);
		CloudAccount.getInstance().update(r, "eve@example.com");
	}

	@After
	public void tearDown() {
		if (pc != null)
			pc.stop();
		server.stop();
	}

	private static void await(BooleanSupplier done, long ms) throws InterruptedException {
		// Unlike the await in PayBarControllerTest, each round advances the main looper's clock by
		// 50 ms with idleFor, so tasks posted with a delay come due. A 15000 ms limit allows at
		// most 300 rounds.
		for (long waited = 0; waited < ms && !done.getAsBoolean(); waited += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	// a note page and its attachment, shared to "send to PC" as the share sheet does
	private Send2PC shareNote(File[] files) {
		ArrayList<Uri> uris = new ArrayList<Uri>();
		for (File f : files)
			uris.add(Uri.fromFile(f));
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setClass(c, Send2PC.class);
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		// setup() drives the activity through creation and resume, so it reads the shared streams
		// from the intent before the test goes on.
		return Robolectric.buildActivity(Send2PC.class, intent).setup().get();
	}

	/**
	 * Saves a note with text, then writes a 5000-byte attachment in its attach directory. Byte i
	 * is (byte) (i * 31), for example 279 wraps to 23 at i = 9, so a truncated or shifted copy
	 * fails the byte comparison.
	 */
	private File[] noteWithAttachment() throws Exception {
		NoteEntry ne = NoteStorage.notesStore().createNote(c, null, "Recipe", 0);
		NoteItem n = new NoteItem(ne.folder, ne.id, "Recipe", null);
		n.text.append("Flour, eggs, milk");
		assertTrue(n.save(c, true, true, true));
		File att = new File(n.getAttachDir(), "photo.jpg");
		// The attach directory is created here because saving the note is not relied on to make
		// it.
		att.getParentFile().mkdirs();
		byte[] big = new byte[5000];
		for (int i = 0; i < big.length; i++)
			big[i] = (byte) (i * 31);
		try (FileOutputStream out = new FileOutputStream(att)) {
			out.write(big);
		}
		return new File[] {new File(n.getFilePath()), att};
	}

	private static ListView deviceList(AlertDialog d) {
		return d.getListView();
	}

	@Test
	public void noteWithAttachmentArrivesWhole() throws Exception {
		File out = tmp.newFolder("pc");
		pc = new PcReceiver(CloudAccount.getInstance().token, "Desk PC", out);
		pc.start();
		File[] files = noteWithAttachment();
		Send2PC send = shareNote(files);

		// The device list fills asynchronously, so the wait ends only once the first row is the
		// receiver's name.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().getListView() != null
				&& deviceList(ShadowAlertDialog.getLatestAlertDialog()).getAdapter().getCount() > 0
				&& "Desk PC".equals(String.valueOf(deviceList(ShadowAlertDialog.getLatestAlertDialog()).getAdapter().getItem(0))), 15000);
		ListView list = deviceList(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Desk PC", String.valueOf(list.getAdapter().getItem(0)));
		list.performItemClick(null, 0, 0);

		// Waits until the receiver holds 2 files, then until the activity is finishing after the
		// send.
		assertTrue(pc.await(2, 15000));
		await(send::isFinishing, 15000);
		assertEquals(2, pc.files().size());
		for (File f : files) {
			File got = new File(out, f.getName());
			assertTrue(got.getPath(), got.exists());
			// Each received file is matched by name in the output folder and compared by content
			// with its source.
			assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(got.toPath()));
		}
		assertEquals(send.getString(R.string.msg_sent), ShadowToast.getTextOfLatestToast());
		assertTrue(send.isFinishing());
	}

	@Test
	public void noPcAnsweringLeavesTheHelpRowAndCancelEndsTheSearch() throws Exception {
		Send2PC send = shareNote(noteWithAttachment());
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& ShadowAlertDialog.getLatestAlertDialog().getListView().getOnItemClickListener() instanceof DeviceItemClickListener, 15000);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		PcSendDialog dialog = ((DeviceItemClickListener) d.getListView().getOnItemClickListener()).owner;
		Button reload = d.getButton(DialogInterface.BUTTON_POSITIVE);
		assertFalse(reload.isEnabled());
		// The search thread is kept now so it can still be joined after cancel closes the dialog.
		MulticastReceiver search = dialog.deviceLoader;

		// the scan ends four seconds after its thread has started
		await(reload::isEnabled, 15000);
		assertTrue(reload.isEnabled());
		assertEquals(send.getString(R.string.reload), reload.getText().toString());
		// With no PC answering, the list keeps a single row, the help text.
		assertEquals(1, d.getListView().getAdapter().getCount());
		assertTrue(String.valueOf(d.getListView().getAdapter().getItem(0)).startsWith(send.getString(R.string.help_send)));

		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Cancel must stop the search: the thread is joined for up to 3 s and must then be dead.
		search.join(3000);
		assertFalse(search.isAlive());
		assertTrue(send.isFinishing());
	}
}
