/*
 * Robolectric tests that run the alarm flow end to end. An alarm is saved and scheduled through
 * AlarmStore, the shadow AlarmManager fires it, and the checks then look at the notification, the
 * intent it carries, and the editor or calendar that intent opens. setUp deletes the alarms file
 * and reloads the store before each test, so no alarm from another test is scheduled again. Tests
 * that need a real page first call startApp, which wipes storage so the help notebook is restored,
 * and use its page that is not shown. waitForPage then polls the main looper until the wanted page
 * is loaded in the editor.
 */
package com.selrara.fiinote.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;


import com.selrara.fiinote.calendar.CalendarActivity;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.nm.Notifier;
import com.selrara.fiinote.storage.AlarmEntry;
import com.selrara.fiinote.storage.AlarmStore;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.StoragePaths;
import com.selrara.fiinote.widgets.ViewUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.File;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class CallAlarmTest {
	private Application app;
	private AlarmStore store;
	private ShadowAlarmManager am;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		StoragePaths.initPaths(app);
		// The alarms file lives in the notes folder. Deleting it before the reload makes each test
		// start with no saved alarms.
		new File(StoragePaths.getNotesPath() + "alarm.nta").delete();
		// reset comes before load, so the load builds a new store from the file that is now
		// missing. The assertion shows that load reports success even with no file.
		AlarmStore.reset();
		assertTrue(AlarmStore.load(app));
		// The instance is fetched only after reset and load, so it is the one that was just loaded
		// and not one left over from an earlier test.
		store = AlarmStore.getInstance();
		am = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
	}

	// as the alarm panel's OK does: keep the alarm, schedule every alarm again
	private AlarmEntry set(Calendar at, boolean repeat, String page) {
		AlarmEntry e = new AlarmEntry(at, repeat, 30, true, true, false);
		e.file = page;
		e.title = "Dentist";
		store.save(app, e);
		// Rescheduling after the save is what puts the alarm into the shadow AlarmManager, where
		// the tests peek at it and fire it.
		store.scheduleAll(app, null, true, false);
		return e;
	}

	private void fire(ScheduledAlarm a) {
		// fireAlarm sends the alarm's pending intent. The idle that follows runs the main-looper
		// work the receiver posts, so the notification and the started activity can be read right
		// after.
		am.fireAlarm(a);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the app and returns the help notebook page that is not shown (its "Calculator" page). */
	private String otherPage() throws InterruptedException {
		ActivityController<FiiNote> c = startApp();
		// The store is fetched again once the app has started, so later saves and schedules go to
		// the instance the app itself uses.
		store = AlarmStore.getInstance();
		String other = null;
		// Any id other than the current page's may be kept. When there are more than two pages,
		// the last one in the map's key order wins.
		for (String id : NoteStorage.notesStore().pages.keySet())
			if (!id.equals(AppSettings.currentNote.id))
				other = id;
		// The first editor is torn down, so the alarm's intent later starts a fresh one.
		c.pause().stop().destroy();
		return other;
	}

	/** The editor as the alarm starts it: the alarm's page shows, with the alarm over it. */
	private FiiNote openedBy(Intent open, String page, AlarmEntry e) throws InterruptedException {
		// Passing the page id makes the wait hold until that page, and not only some page, is
		// current and shown.
		FiiNote a = waitForPage(Robolectric.buildActivity(FiiNote.class, open).setup(), page).get();
		assertEquals(page, AppSettings.currentNote.id);
		// The editor's text is the assertion message, so a failure shows which page was opened.
		assertTrue(a.editor.getText().toString(), a.editor.getText().toString().startsWith("Calculator"));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d instanceof AlarmDialog && d.isShowing());
		// Matching the dialog's entry id to the alarm's id proves the dialog belongs to this alarm
		// and not to another one shown earlier.
		assertEquals(e.id, ((AlarmDialog) d).info.id);
		return a;
	}

	@Test
	public void reminderFiresAtItsTimeAndOpensThePage() throws Exception {
		String page = otherPage();
		Calendar at = Calendar.getInstance();
		at.add(Calendar.MINUTE, 5);
		AlarmEntry e = set(at, false, page);
		ScheduledAlarm a = am.peekNextScheduledAlarm();
		// Dividing both values by 60000 compares whole minutes. For example, a Calendar at
		// 10:05:42 and a trigger at 10:05:00 both fall in the same minute, so the seconds of the
		// Calendar do not count.
		assertEquals(e.nextDate().getTime(), a.triggerAtTime);
		assertEquals(at.getTimeInMillis() / 60000, a.triggerAtTime / 60000);

		fire(a);
		Notification n = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class))
				.getNotification(Notifier.ALARM_ID);
		assertEquals("Dentist", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		// The data URI carries the alarm's id, which is how the editor finds the alarm again when
		// the notification is tapped.
		assertEquals("fiinote_alarm://" + e.id, open.getDataString());
		// Firing also starts that same intent at once. The started activity's data matches the
		// notification's intent.
		assertEquals(open.getDataString(), shadowOf(app).getNextStartedActivity().getDataString());
		// a one-time alarm is not set again
		assertNull(am.peekNextScheduledAlarm());
		openedBy(open, page, e);

		// the page of an alarm is gone: the calendar shows the alarm instead
		AlarmEntry gone = set(at, false, "nosuchpage");
		Intent alarm = null;
		// Every scheduled alarm is searched by the id at the end of its URI, because an earlier
		// alarm could come first in peekNextScheduledAlarm.
		for (ScheduledAlarm s : am.getScheduledAlarms())
			if (shadowOf(s.operation).getSavedIntent().getDataString().endsWith(gone.id))
				alarm = shadowOf(s.operation).getSavedIntent();
		// buildOpenIntent turns the alarm's broadcast intent into the intent that opens the
		// editor.
		ActivityController<FiiNote> c = Robolectric.buildActivity(FiiNote.class, CallAlarm.buildOpenIntent(app, alarm)).setup();
		// With no page to show, the editor passes the alarm URI on to the calendar and finishes
		// itself.
		Intent cal = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(CalendarActivity.class.getName(), cal.getComponent().getClassName());
		assertEquals("fiinote_alarm://" + gone.id, cal.getDataString());
		assertTrue(c.get().isFinishing());
		// there the alarm shows its time and rings with its own options
		Robolectric.buildActivity(CalendarActivity.class, cal).setup();
		AlarmDialog d = (AlarmDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Hour and minute are zero-padded to two digits and followed by two spaces before the
		// title. For example, 9:05 gives "09:05  Dentist".
		assertEquals(String.format("%02d:%02d  Dentist", gone.hour, gone.minute), shadowOf(d).getMessage().toString());
		// The entry the dialog holds has vibrate off, matching how this alarm was created.
		assertTrue(d.isShowing() && !d.info.vibrate);
	}

	@Test
	public void pageAlarmNotificationNamesThePage() throws Exception {
		String page = otherPage();
		Calendar at = Calendar.getInstance();
		at.add(Calendar.MINUTE, 5);
		set(at, false, page).title = null;
		fire(am.peekNextScheduledAlarm());
		Notification n = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getNotification(Notifier.ALARM_ID);
		// The alarm's title was set to null, so the notification text falls back to the page's
		// title.
		assertEquals(NoteStorage.findPage(page, null).getTitle(true), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void snoozeRingsAgainAfterItsMinutes() throws Exception {
		String page = otherPage();
		Calendar at = Calendar.getInstance();
		at.add(Calendar.MINUTE, 5);
		AlarmEntry e = set(at, false, page);
		fire(am.peekNextScheduledAlarm());
		FiiNote host = openedBy(shadowOf(app).getNextStartedActivity(), page, e);
		// The time is taken just before the snooze click, so the measured wait covers only the
		// snooze delay.
		long snoozed = System.currentTimeMillis();
		// The dialog's neutral button is the snooze.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ScheduledAlarm s = am.peekNextScheduledAlarm();
		// A snoozed alarm is scheduled under its own URI scheme with the same id, which is what
		// lets the receiver tell it apart from the first ring.
		assertEquals("fiinote_snooze_alarm://" + e.id, shadowOf(s.operation).getSavedIntent().getDataString());
		long wait = s.triggerAtTime - snoozed;
		// The bounds accept any wait from just under one minute up to ten minutes.
		assertTrue(wait > 55000 && wait <= 600000);
		// After the snooze the editor's intent no longer carries the alarm URI.
		assertNull(host.getIntent().getData());
		// The ringing notification is cancelled when the alarm is snoozed.
		assertNull(shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getNotification(Notifier.ALARM_ID));

		// the snoozed one rings with its options, is not set again by itself, and opens the page again
		fire(s);
		assertNull(am.peekNextScheduledAlarm());
		Intent again = shadowOf(app).getNextStartedActivity();
		assertEquals("fiinote_snooze_alarm://" + e.id, again.getDataString());
		openedBy(again, page, e);
	}

	@Test
	public void repeatingIsSetAgainPastAndRemovedAreNot() {
		// An alarm two minutes in the past, which is not repeating, schedules nothing.
		Calendar past = Calendar.getInstance();
		past.add(Calendar.MINUTE, -2);
		set(past, false, "old");
		assertNull(am.peekNextScheduledAlarm());

		// weekly on today at this minute: the next time is a week on
		Calendar now = Calendar.getInstance();
		AlarmEntry e = new AlarmEntry(now, true, 30, true, true, false);
		// DAY_OF_WEEK runs from 1 (Sunday) to 7. Today's bit is therefore that value minus one;
		// for example, Wednesday (4) gives 1 << 3 = 8.
		e.weekDays = 1 << (now.get(Calendar.DAY_OF_WEEK) - 1);
		store.save(app, e);
		store.scheduleAll(app, null, true, false);
		ScheduledAlarm a = am.peekNextScheduledAlarm();
		Calendar next = (Calendar) now.clone();
		next.add(Calendar.DATE, 7);
		// The check is on whole minutes, as in the one-time case, so the seconds of now do not
		// count.
		assertEquals(next.getTimeInMillis() / 60000, a.triggerAtTime / 60000);
		fire(a);
		// After it fires, the repeating alarm is scheduled again for the same trigger time.
		assertEquals(a.triggerAtTime, am.peekNextScheduledAlarm().triggerAtTime);

		// an alarm removed after it was set shows nothing when it still arrives
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		// Notifications from the firing above are cleared, so the null check below only sees what
		// the late delivery does.
		nm.cancelAll();
		Intent late = shadowOf(a.operation).getSavedIntent();
		store.removeById(app, e.id);
		// The receiver is called directly with the saved intent, as a delivery would arrive for an
		// alarm that was already pending when it was removed.
		new CallAlarm().onReceive(app, late);
		assertNull(shadowOf(nm).getNotification(Notifier.ALARM_ID));
	}

	// the app started from the launcher on a fresh install (help notebook), as FiiNoteStartTest does
	private ActivityController<FiiNote> startApp() throws InterruptedException {
		// Storage is marked mounted and the store is closed before the folders are deleted.
		// Settings are reset, so the start that follows behaves like a first install.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		NoteStorage.close(true);
		AppSettings.currentNote = null;
		AppSettings.init();
		ViewUtils.deleteRecursive(new File(StoragePaths.externalRootPath));
		ViewUtils.deleteRecursive(StoragePaths.getHomeDir(null));
		return waitForPage(Robolectric.buildActivity(FiiNote.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup(), null);
	}

	/**
	 * The loop waits at most 2400 × 50 ms = 120 s. A null id accepts any loaded page that has
	 * text. The final idle runs whatever the last sleep left queued.
	 */
	private static ActivityController<FiiNote> waitForPage(ActivityController<FiiNote> c, String id) throws InterruptedException {
		// on a fresh install the help notebook is restored first and the editor starts again with it
		for (int i = 0; i < 2400 && !(AppSettings.currentNote != null && AppSettings.currentNote.isLoaded() && c.get().editor.length() > 0
				&& (id == null || id.equals(AppSettings.currentNote.id))); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}
}
