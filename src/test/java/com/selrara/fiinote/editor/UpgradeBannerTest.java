/*
 * Runs an upgrade check from the editor against a local SyncServer and checks what the server was
 * asked and what the app kept. The setup points AppSettings at the local server and clears
 * UpgradeBanner's static state, so that a check from an earlier test cannot block this one.
 */
package com.selrara.fiinote.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.cloud.CloudAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class UpgradeBannerTest {
	private SyncServer server;

	@Before
	public void setUp() throws Exception {
		server = new SyncServer();
		server.start();
		AppSettings.serverOverride = server.host();
		AppSettings.init();
		CloudAccount.reset(true);
		// These statics outlive each test in the same JVM, so they are cleared to let the first
		// check run.
		UpgradeBanner.checking = false;
		UpgradeBanner.lastCheckTime = 0;
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void upgradeCheckAsksTheServerAndKeepsItsAnswer() throws Exception {
		FiiNote note = PayBarControllerTest.launch();
		long before = System.currentTimeMillis();
		// the app-info row of the settings runs this
		new UpgradeBanner(note).checkUpgrade();
		PayBarControllerTest.await(() -> server.checks().size() == 1 && !UpgradeBanner.checking, 15000);
		assertEquals(1, server.checks().size());
		SyncServer.UpgradeCheck asked = server.checks().get(0);
		assertEquals(AppSettings.languageCode, asked.language);
		// The server's reply "03" leaves AppSettings.isDeviceValid false, and the time of the
		// successful call is saved in the settings.
		assertEquals("03", asked.reply);
		assertFalse(UpgradeBanner.checking);
		assertTrue(AppSettings.load(note).cadLastSuccessCall >= before);
		assertFalse(AppSettings.isDeviceValid(note));

		// answered: no second check within the week
		UpgradeBanner.lastCheckTime = 0;
		new UpgradeBanner(note).checkUpgrade();
		// The condition never holds, so this only lets 300 pass, giving any second check time to
		// reach the server.
		PayBarControllerTest.await(() -> false, 300);
		assertEquals(1, server.checks().size());
	}
}
