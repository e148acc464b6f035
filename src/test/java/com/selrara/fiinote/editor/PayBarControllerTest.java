package com.selrara.fiinote.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.selrara.fiinote.R;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.StoragePaths;
import com.selrara.fiinote.storage.cloud.CloudAccount;
import com.selrara.fiinote.widgets.ViewUtils;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import standin.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class PayBarControllerTest {
	private SyncServer server;

	@Before
	public void setUp() throws Exception {
		server = new SyncServer();
		server.start();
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
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File[] old = StoragePaths.externalDir.listFiles();
		for (int i = 0; old != null && i < old.length; i++)
			ViewUtils.deleteRecursive(old[i]);
		NoteStorage.close(true);
		CloudAccount.reset(true);
		AppSettings.init();
		StoragePaths.storageMode = -1;
		AppSettings.currentNote = null;
		return FiiNoteStartTest.start();
	}

	static void await(BooleanSupplier done, long ms) throws InterruptedException {
		for (long waited = 0; waited < ms && !done.getAsBoolean(); waited += 20) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static boolean shown(FiiNote note, int id) {
		View v = note.findViewById(id);
		return v != null && v.isShown();
	}

	@Test
	public void trialRunsOnAFreshInstallAndItsEndShowsThePurchasePrompt() throws Exception {
		long start = System.currentTimeMillis();
		FiiNote note = launch();
		assertTrue(AppSettings.load(note).trialDate >= start);
		assertFalse(shown(note, R.id.cad_bar));
		assertFalse(AppSettings.isDeviceValid(note));

		// eight days later, no licence: a new page brings the upgrade prompt
		AppSettings.setTrialDate(System.currentTimeMillis() - 8 * 86400000L);
		note.duplicatePage();
		await(() -> shown(note, R.id.cad_bar), 3000);
		assertTrue(shown(note, R.id.cad_bar));
		assertEquals(note.getString(R.string.upgrade_to_full), ((TextView) note.findViewById(R.id.cad_title)).getText().toString());
		note.findViewById(R.id.cad_yes).performClick();
		shadowOf(Looper.getMainLooper()).idle();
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
		Intent chooser = shadowOf(note).getNextStartedActivity();
		assertNotNull(chooser);
		Intent page = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		String url = (page != null ? page : chooser).getDataString();
		assertTrue(url, url.startsWith("https://" + server.host() + "/pay/conetime_f.jsp?"));

		// the bar polls once and offers "I have paid"
		await(() -> shown(note, R.id.pb_result_bar), 3000);
		assertTrue(shown(note, R.id.pb_result_bar));
		note.findViewById(R.id.pb_menu_paid).performClick();
		String error = note.getString(R.string.prompt_error) + "[o:";
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith(error), 5000);
		assertEquals(1, server.count("/pay/checkpay.jsp"));
		String msg = String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(msg, msg.startsWith(error));
		assertFalse(AppSettings.isDeviceValid(note));
		assertNull(AppSettings.getDeviceId());
	}
}
