/*
 * Checks that AppSettings values changed by the static setters and saved come back from load after
 * a simulated restart. It also checks that load corrects out-of-range stored values and that the
 * recent-page list is capped. Each test starts and ends with currentNote cleared and init called.
 * restart repeats this before load, so only what reached SharedPreferences survives.
 */
package com.selrara.fiinote.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Settings as the settings menus change them (the static setters) and as the next start reads them (load).
@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {
	private Application app;

	@Before
	public void start() {
		app = RuntimeEnvironment.getApplication();
		AppSettings.currentNote = null;
		AppSettings.init();
	}

	@After
	public void stop() {
		AppSettings.currentNote = null;
		AppSettings.init();
	}

	/**
	 * Clears the in-memory settings and returns a fresh load, as a new process would see it.
	 */
	private AppSettings restart() {
		AppSettings.currentNote = null;
		AppSettings.init();
		return AppSettings.load(app);
	}

	@Test
	public void settingsAreKeptAcrossARestart() {
		AppSettings.load(app);
		AppSettings.setSortBy(2);
		AppSettings.setLeftHand(true);
		AppSettings.setPowerTime(120000);
		AppSettings.addRecentSearch("apples");
		// Recent searches are kept newest first, so the expected list is pears then apples.
		AppSettings.addRecentSearch("pears");
		// The added zoom is stored with the rest, and the list comes back as 50, 100, 150, 200,
		// 300 in ascending order.
		AppSettings.addDefaultZoom(150);
		// Only the note id is expected back, as currentPage.
		AppSettings.currentNote = new NoteItem(NoteStorage.FOLDER_NOTES + NoteStorage.FOLDER_UNFILED, "k3x9", null, null);
		AppSettings.save();

		AppSettings s = restart();
		assertEquals(2, s.sortBy);
		assertTrue(s.leftHand);
		assertEquals(120000, s.powerTime);
		assertArrayEquals(new String[] { "pears", "apples" }, s.recentSearches);
		assertArrayEquals(new int[] { 50, 100, 150, 200, 300 }, s.defaultZooms);
		assertEquals("k3x9", s.currentPage);
	}

	@Test
	public void loadNormalisesStoredValuesAndKeepsTheTrialStart() {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(app);
		// Stored values that load must correct. sortBy 3 comes back 0, sortAsc true comes back
		// false, defGrid 4 becomes 1 and shieldHeightL 5 becomes 18. The zooms "300,75,120" come
		// back sorted as 75, 120, 300.
		p.edit().putInt("PH__sortBy", 3).putBoolean("PH__sortAsc", true).putInt("PH__defGrid", 4)
				.putInt("PH__shieldHeightL", 5).putString("PH__defaultZooms", "300,75,120").commit();
		AppSettings s = AppSettings.load(app);
		assertEquals(0, s.sortBy);
		assertFalse(s.sortAsc);
		assertEquals(1, s.defGrid);
		assertEquals(18, s.shieldHeightL);
		assertArrayEquals(new int[] { 75, 120, 300 }, s.defaultZooms);

		// load stores a trial start when none exists. Moving it back by 1000 and restarting shows
		// that an existing value is kept, not overwritten.
		long trialStart = p.getLong("PH_vDate", 0);
		assertTrue(trialStart > 0);
		p.edit().putLong("PH_vDate", trialStart - 1000).commit();
		restart();
		assertEquals(trialStart - 1000, p.getLong("PH_vDate", 0));
		// no licence on a fresh install, and a made-up order id with made-up signatures is not one
		assertFalse(AppSettings.isDeviceValid(app));
		p.edit().putString("PH_device", "order-1").putString("PH_LANG1", "AAAA").putString("PH_LANG2", "BBBB").commit();
		assertFalse(AppSettings.isDeviceValid(app));
	}

	@Test
	public void recentPagesKeepTenNewestFirst() {
		AppSettings.load(app);
		// After twelve adds the list holds p11 down to p2, because p1 and p0 fall off at ten.
		// Adding p5 again moves it to the front without a duplicate. The result is p5, p11 to p6,
		// then p4, p3 and p2.
		for (int i = 0; i < 12; ++i)
			AppSettings.addRecentPageId("p" + i);
		AppSettings.addRecentPageId("p5");
		String[] ids = restart().recentPageIds;
		assertArrayEquals(new String[] { "p5", "p11", "p10", "p9", "p8", "p7", "p6", "p4", "p3", "p2" }, ids);
	}
}
