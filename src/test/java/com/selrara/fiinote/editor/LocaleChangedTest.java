/*
 * Checks that a locale-change broadcast makes the app rebuild its cached date-time format, weekday
 * names and date-format choices. All three are built under US English, then the default locale and
 * the resource qualifiers switch to German before the broadcast is sent.
 */
package com.selrara.fiinote.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;


import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.DateFormats;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.GregorianCalendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LocaleChangedTest {
	/**
	 * Captured when the test object is built, so tearDown can restore this JVM-wide default and
	 * the German locale does not leak into later tests in the same process.
	 */
	private final Locale before = Locale.getDefault();

	@After
	public void tearDown() {
		Locale.setDefault(before);
	}

	@Test
	public void dateAndMonthNamesFollowTheNewLocale() {
		Application app = RuntimeEnvironment.getApplication();
		Locale.setDefault(Locale.US);
		AppSettings.initWeekdayNames();
		DateFormats.apply(app, "d MMMM yyyy", "HH:mm");
		// The month argument of GregorianCalendar is zero-based, so 11 is the twelfth month.
		long day = new GregorianCalendar(2026, 11, 16, 9, 30).getTimeInMillis();
		assertEquals("16 December 2026 09:30", DateFormats.dateTimeFormat.format(day));
		assertEquals("SUN", AppSettings.getWeekdayName(0));

		Locale.setDefault(Locale.GERMANY);
		RuntimeEnvironment.setQualifiers("de-rDE");
		app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
		// The broadcast is delivered on the main looper, so it must be idled before the cached
		// formats are read again.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("16 Dezember 2026 09:30", DateFormats.dateTimeFormat.format(day));
		assertTrue(AppSettings.getWeekdayName(0), AppSettings.getWeekdayName(0).startsWith("SO"));
		assertEquals("dd.MM.yyyy", AppSettings.dateFormats[1]);
	}
}
