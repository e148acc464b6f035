package com.selrara.fiinote.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;


import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.nm.Notifier;
import com.selrara.fiinote.storage.AlarmEntry;
import com.selrara.fiinote.storage.AlarmStore;
import com.selrara.fiinote.storage.StoragePaths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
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
		new File(StoragePaths.getNotesPath() + "alarm.nta").delete();
		AlarmStore.reset();
		assertTrue(AlarmStore.load(app));
		store = AlarmStore.getInstance();
		am = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
	}

	// as the alarm panel's OK does: keep the alarm, schedule every alarm again
	private AlarmEntry set(Calendar at, boolean repeat, String page) {
		AlarmEntry e = new AlarmEntry(at, repeat, 30, true, true, false);
		e.file = page;
		e.title = "Dentist";
		store.save(app, e);
		store.scheduleAll(app, null, true, false);
		return e;
	}

	private void fire(ScheduledAlarm a) {
		am.fireAlarm(a);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void reminderFiresAtItsTimeAndOpensThePage() {
		Calendar at = Calendar.getInstance();
		at.add(Calendar.MINUTE, 5);
		AlarmEntry e = set(at, false, "page1");
		ScheduledAlarm a = am.peekNextScheduledAlarm();
		assertEquals(e.nextDate().getTime(), a.triggerAtTime);
		assertEquals(at.getTimeInMillis() / 60000, a.triggerAtTime / 60000);

		fire(a);
		Notification n = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class))
				.getNotification(Notifier.ALARM_ID);
		assertEquals("Dentist", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(FiiNote.class.getName(), open.getComponent().getClassName());
		assertEquals("fiinote_alarm://" + e.id, open.getDataString());
		assertEquals("page1", open.getStringExtra("FILE"));
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(open.getDataString(), started.getDataString());
		// a one-time alarm is not set again
		assertNull(am.peekNextScheduledAlarm());
	}

	@Test
	public void snoozeRingsAgainAfterItsMinutes() {
		Calendar at = Calendar.getInstance();
		at.add(Calendar.MINUTE, 5);
		AlarmEntry e = set(at, false, "page1");
		fire(am.peekNextScheduledAlarm());
		// the page's window shows the alarm as FiiNote.startAlarm does
		Activity host = Robolectric.buildActivity(Activity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		new AlarmDialog(host, e.id).show();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ScheduledAlarm s = am.peekNextScheduledAlarm();
		assertEquals("fiinote_snooze_alarm://" + e.id, shadowOf(s.operation).getSavedIntent().getDataString());
		long wait = s.triggerAtTime - System.currentTimeMillis();
		assertTrue(wait > 55000 && wait <= 600000);
		assertNull(host.getIntent().getData());
		assertNull(shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getNotification(Notifier.ALARM_ID));

		// the snoozed one rings with its options and is not set again by itself
		fire(s);
		assertNull(am.peekNextScheduledAlarm());
		assertEquals("fiinote_snooze_alarm://" + e.id, shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void repeatingIsSetAgainPastAndRemovedAreNot() {
		Calendar past = Calendar.getInstance();
		past.add(Calendar.MINUTE, -2);
		set(past, false, "old");
		assertNull(am.peekNextScheduledAlarm());

		// weekly on today at this minute: the next time is a week on
		Calendar now = Calendar.getInstance();
		AlarmEntry e = new AlarmEntry(now, true, 30, true, true, false);
		e.weekDays = 1 << (now.get(Calendar.DAY_OF_WEEK) - 1);
		store.save(app, e);
		store.scheduleAll(app, null, true, false);
		ScheduledAlarm a = am.peekNextScheduledAlarm();
		Calendar next = (Calendar) now.clone();
		next.add(Calendar.DATE, 7);
		assertEquals(next.getTimeInMillis() / 60000, a.triggerAtTime / 60000);
		fire(a);
		assertEquals(a.triggerAtTime, am.peekNextScheduledAlarm().triggerAtTime);

		// an alarm removed after it was set shows nothing when it still arrives
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		nm.cancelAll();
		Intent late = shadowOf(a.operation).getSavedIntent();
		store.removeById(app, e.id);
		new CallAlarm().onReceive(app, late);
		assertNull(shadowOf(nm).getNotification(Notifier.ALARM_ID));
	}
}
