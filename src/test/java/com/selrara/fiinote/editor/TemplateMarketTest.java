/*
 * Runs the editor against a local SyncServer whose host replaces the app's server, and checks the
 * template market download. TemplateMarket.open starts a download of /tplmarket.0.zip, which the
 * server counts. marketStarted scans the editor's started activities for the TemplateMarket screen
 * and keeps the first one in the market field. One test picks the first template and makes a page
 * with it; the other cancels the download and checks that no market screen opens.
 */
package com.selrara.fiinote.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.DataManager;
import com.selrara.fiinote.storage.NoteConfig;
import com.selrara.fiinote.storage.NoteEntry;
import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.cloud.CloudAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class TemplateMarketTest {
	private SyncServer server;

	@Before
	public void setUp() throws Exception {
		// The server is started before its host is read. serverOverride is set before
		// AppSettings.init and the account reset, so those calls run with the local host in place.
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

	/**
	 * JUnit makes a new instance for each test method, so this starts out null in every test.
	 */
	private Intent market;

	// the market screen among what the editor started
	private Intent marketStarted(FiiNote note) {
		// Started intents that are not for TemplateMarket are taken off the queue and dropped.
		// Once one is found, later calls return it without reading the queue again.
		for (Intent i; market == null && (i = shadowOf(note).getNextStartedActivity()) != null; )
			if (i.getComponent() != null && TemplateMarket.class.getName().equals(i.getComponent().getClassName()))
				market = i;
		return market;
	}

	@Test
	public void downloadedMarketTemplateIsPickedAndANewPageUsesIt() throws Exception {
		FiiNote note = PayBarControllerTest.launch();
		// the page menu's template market item
		TemplateMarket.open(note);
		// Waits until the zip has been fetched exactly once and the market screen has been
		// started.
		PayBarControllerTest.await(() -> server.count("/tplmarket.0.zip") == 1 && marketStarted(note) != null, 15000);
		Intent started = marketStarted(note);
		assertNotNull(started);
		assertEquals(1, server.count("/tplmarket.0.zip"));

		TemplateMarket market = Robolectric.buildActivity(TemplateMarket.class, started).setup().get();
		assertEquals("lined", market.grid.getAdapter().getItem(0));
		// Tapping the first cell, "lined", installs that template. Its key is then looked up by
		// title in DataManager's templates, and the last match wins.
		market.grid.performItemClick(null, 0, 0);
		String key = null;
		for (NoteConfig c : DataManager.getInstance().getTemplates())
			if ("lined".equals(c.title))
				key = c.name;
		assertNotNull(key);

		// the side menu's template list makes a page from it
		NoteEntry page = NoteStorage.storeFor(AppSettings.currentNote.folder).findEntry(note, AppSettings.currentNote.id, key);
		assertNotNull(page);
		NoteItem made = NoteItem.load(page, -1, false, false);
		assertEquals(key, made.template);
		assertTrue(new java.io.File(com.selrara.fiinote.storage.StoragePaths.getTemplatePath() + key, "lined.png").isFile());
	}

	@Test
	public void cancelledDownloadStopsAndOpensNoMarket() throws Exception {
		FiiNote note = PayBarControllerTest.launch();
		TemplateMarket.open(note);
		// the download dialog's Cancel, tapped as it starts
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		// The progress dialog's positive button is its Cancel. Once tapped it is disabled, which
		// the next line checks.
		progress.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(progress.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		// Waits up to 15000 ms for each thread named "ProgressDialog" to end, so the cancelled
		// download has stopped before the checks below.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if ("ProgressDialog".equals(t.getName()))
				t.join(15000);
		shadowOf(Looper.getMainLooper()).idle();
		// no unpacking after it, no market
		assertSame(progress, ShadowAlertDialog.getLatestAlertDialog());
		assertNull(marketStarted(note));
	}
}
