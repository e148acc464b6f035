package com.selrara.fiinote.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.selrara.fiinote.R;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.AlarmEntry;
import com.selrara.fiinote.storage.AlarmStore;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteEntry;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.widgets.DateUtil;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CalendarActivityTest {
	@Before
	public void mountStorage() {
		com.selrara.fiinote.browser.BrowserActivityTest.freshInstall();
	}

	@Test
	public void monthMarksTheAlarmDayAndItsAlarmOpensThePage() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		assertTrue(NoteStorage.init(host, true) <= 0);
		NoteEntry ne = NoteStorage.notesStore().createNote(host, NoteStorage.FOLDER_ALL, null, 0);
		// a page alarm on the 15th of this month, as the alarm panel stores it
		Calendar c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_MONTH, 15);
		c.set(Calendar.HOUR_OF_DAY, 9);
		c.set(Calendar.MINUTE, 30);
		AlarmEntry alarm = new AlarmEntry(c, false, 60, true, false, false);
		alarm.file = ne.id;
		AlarmStore.getInstance().save(host, alarm);
		// and an earlier reminder that day
		c.set(Calendar.HOUR_OF_DAY, 8);
		AlarmStore.getInstance().save(host, new AlarmEntry(c, false, 60, true, false, false));

		// opened on that month (its 1st), as the editor's calendar button opens it: a month turning during the run changes nothing
		CalendarActivity a = Robolectric.buildActivity(CalendarActivity.class, new Intent().putExtra("YEAR", c.get(Calendar.YEAR)).putExtra("MONTH", c.get(Calendar.MONTH)).putExtra("DATE", 1)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		MonthView month = a.pageController.monthView;
		assertEquals(c.get(Calendar.MONTH), month.month);
		assertTrue(month.marks[14]);
		assertFalse(month.marks[15]);

		// a tap on the 15th lists its alarm, a tap on that opens the page
		int cell = 14 + DateUtil.dayOfWeek(month.year, month.month + 1, 1);
		float x = (cell % 7 + 0.5f) * (month.getWidth() / 7), y = (cell / 7 + 0.5f) * (month.getHeight() / 6);
		long t = SystemClock.uptimeMillis();
		month.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		month.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(15, month.selectedDay);
		ListView day = dayList(a);
		assertEquals(2, day.getAdapter().getCount());
		assertEquals("09:30  ", day.getAdapter().getItem(1));
		day.performItemClick(null, 1, 1);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(FiiNote.class.getName(), next.getComponent().getClassName());
		assertEquals(ne.id, AppSettings.load(a).currentPage);
	}

	@Test
	public void newTaskOnADayIsStoredAndScheduled() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		assertTrue(NoteStorage.init(host, true) <= 0);
		CalendarActivity a = Robolectric.buildActivity(CalendarActivity.class, new Intent()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		a.goNext(); // a day of next month: the task's time is still to come at any hour of the run
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		MonthView month = a.pageController.monthView;
		month.performLongClick();
		// the day menu's "new task" (long press on the month), then the time and OK in the alarm panel
		a.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(25));
		shadowOf(Looper.getMainLooper()).idle();
		((android.widget.TimePicker) a.findViewById(R.id.alarm_time)).setCurrentHour(23);
		((android.widget.TimePicker) a.findViewById(R.id.alarm_time)).setCurrentMinute(59);
		a.findViewById(R.id.alarm_ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlarmEntry[] on = AlarmStore.getInstance().alarmsOnDate(month.year, month.month, month.selectedDay);
		assertEquals(1, on.length);
		assertEquals(23, on[0].hour);
		assertEquals(59, on[0].minute);
		android.app.AlarmManager am = (android.app.AlarmManager) a.getSystemService(android.content.Context.ALARM_SERVICE);
		assertTrue(shadowOf(am).getNextScheduledAlarm() != null);
		// the panel closed: the day lists the task, the month marks the day
		assertEquals(1, dayList(a).getAdapter().getCount());
		assertTrue(month.marks[month.selectedDay - 1]);
	}

	@Test
	public void newTaskAtTheCurrentMinuteOfANextMonthDayCanBeSet() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		assertTrue(NoteStorage.init(host, true) <= 0);
		CalendarActivity a = Robolectric.buildActivity(CalendarActivity.class, new Intent()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		a.goNext();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		a.pageController.monthView.performLongClick();
		a.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(25));
		shadowOf(Looper.getMainLooper()).idle();
		// the clock set to this very minute: a time still to come on that day
		Calendar now = Calendar.getInstance();
		((android.widget.TimePicker) a.findViewById(R.id.alarm_time)).setCurrentHour(now.get(Calendar.HOUR_OF_DAY));
		((android.widget.TimePicker) a.findViewById(R.id.alarm_time)).setCurrentMinute(now.get(Calendar.MINUTE));
		assertTrue(a.findViewById(R.id.alarm_ok).isEnabled());
	}

	@Test
	public void aTapAtTheRightEdgeSelectsTheDayOfThatRow() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		assertTrue(NoteStorage.init(host, true) <= 0);
		CalendarActivity a = Robolectric.buildActivity(CalendarActivity.class, new Intent()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		MonthView month = a.pageController.monthView;
		// the last pixel of the second row: its Saturday
		float x = month.getWidth() - 1, y = 1.5f * (month.getHeight() / 6);
		long t = SystemClock.uptimeMillis();
		month.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		month.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(14 - DateUtil.dayOfWeek(month.year, month.month + 1, 1), month.selectedDay);
	}

	@Test
	@org.robolectric.annotation.Config(qualifiers = "w1280dp-h800dp-land")
	public void inLandscapeTheDayListStandsRightOfTheMonth() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		assertTrue(NoteStorage.init(host, true) <= 0);
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 23);
		c.set(Calendar.MINUTE, 59);
		AlarmStore.getInstance().save(host, new AlarmEntry(c, false, 60, true, false, false));
		// opened on that day: midnight passing during the run changes nothing
		CalendarActivity a = Robolectric.buildActivity(CalendarActivity.class, new Intent().putExtra("YEAR", c.get(Calendar.YEAR)).putExtra("MONTH", c.get(Calendar.MONTH)).putExtra("DATE", c.get(Calendar.DATE))).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView day = dayList(a);
		int[] list = new int[2], month = new int[2];
		day.getLocationOnScreen(list);
		a.pageController.monthView.getLocationOnScreen(month);
		assertTrue(list[0] >= month[0] + a.pageController.monthView.getWidth());
		assertTrue(day.getWidth() > 0 && day.getHeight() > 0);
		assertEquals(1, day.getAdapter().getCount());
	}

	@Test
	public void monthlyAndYearlyRemindersMarkTheirDays() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		assertTrue(NoteStorage.init(host, true) <= 0);
		Calendar c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_MONTH, 12);
		AlarmEntry monthly = new AlarmEntry(c, false, 60, true, false, false);
		monthly.weekDays = 1 << 7;
		AlarmStore.getInstance().save(host, monthly);
		// yearly on the 20th of next month
		c.add(Calendar.MONTH, 1);
		c.set(Calendar.DAY_OF_MONTH, 20);
		AlarmEntry yearly = new AlarmEntry(c, false, 60, true, false, false);
		yearly.weekDays = 1 << 8;
		AlarmStore.getInstance().save(host, yearly);
		// opened on the monthly one's month: a month turning during the run changes nothing
		CalendarActivity a = Robolectric.buildActivity(CalendarActivity.class, new Intent().putExtra("YEAR", monthly.year).putExtra("MONTH", monthly.month).putExtra("DATE", 1)).setup().get();
		a.goNext();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		boolean[] marks = a.pageController.monthView.marks;
		assertTrue(marks[11] && marks[19]);
		a.goNext();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		marks = a.pageController.monthView.marks;
		assertTrue(marks[11] && !marks[19]);
	}

	@Test
	public void aReminderSetAgainInTheCalendarListTakesItsNewPlace() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		assertTrue(NoteStorage.init(host, true) <= 0);
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, 3);
		c.set(Calendar.HOUR_OF_DAY, 9);
		c.set(Calendar.MINUTE, 30);
		AlarmEntry first = new AlarmEntry(c, false, 60, true, false, false);
		AlarmStore.getInstance().save(host, first);
		c.set(Calendar.HOUR_OF_DAY, 10);
		AlarmEntry second = new AlarmEntry(c, false, 60, true, false, false);
		AlarmStore.getInstance().save(host, second);
		// home's Calendar row lists the reminders by time; the first one is set to 11:30
		com.selrara.fiinote.browser.BrowserActivity b = Robolectric.buildActivity(com.selrara.fiinote.browser.BrowserActivity.class,
				new Intent().setData(android.net.Uri.parse("fiinote_find://n6"))).setup().get();
		ListView list = waitForRows(b, first.id);
		list.performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		((android.widget.TimePicker) b.findViewById(R.id.alarm_time)).setCurrentHour(11);
		b.findViewById(R.id.alarm_ok).performClick();
		// the list is read again: the 10:00 reminder comes first now
		assertEquals(second.id, ((com.selrara.fiinote.commonviews.PageEntry) waitForRows(b, second.id).getAdapter().getItem(1)).reminder.id);
	}

	@Test
	public void aNewReminderAtATimeGoneByTodayRingsTomorrow() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		assertTrue(NoteStorage.init(host, true) <= 0);
		// the home widget's alarm button (fiinote_open://11) opens the calendar's alarm panel on today
		CalendarActivity a = Robolectric.buildActivity(CalendarActivity.class, new Intent().setData(android.net.Uri.parse("fiinote_cal://1"))).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// midnight is gone by at any time of the run
		((android.widget.TimePicker) a.findViewById(R.id.alarm_time)).setCurrentHour(0);
		((android.widget.TimePicker) a.findViewById(R.id.alarm_time)).setCurrentMinute(0);
		a.findViewById(R.id.alarm_ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		assertEquals(1, AlarmStore.getInstance().alarmsOnDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DATE)).length);
	}

	/** Waits (20 s at most) until the browser's list shows the reminder id first. */
	private static ListView waitForRows(com.selrara.fiinote.browser.BrowserActivity b, String id) throws InterruptedException {
		ListView list = (ListView) b.findViewById(R.id.pageList);
		for (int i = 0; i < 2400 && !(list.getAdapter() != null && list.getAdapter().getCount() > 1
				&& id.equals(((com.selrara.fiinote.commonviews.PageEntry) list.getAdapter().getItem(1)).reminder.id)); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		return list;
	}

	private static ListView dayList(CalendarActivity a) {
		for (int i = 0; i < a.container.getChildCount(); i++)
			if (a.container.getChildAt(i) instanceof ListView)
				return (ListView) a.container.getChildAt(i);
		return null;
	}

	@Test
	public void newPageOnADayKeepsItsDayAndItsTextAfterARestart() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		assertTrue(NoteStorage.init(host, true) <= 0);
		// the editor's calendar button opens it on the page's date
		Intent open = new Intent().putExtra("YEAR", 2021).putExtra("MONTH", 2).putExtra("DATE", 9);
		CalendarActivity a = Robolectric.buildActivity(CalendarActivity.class, open).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		MonthView month = a.pageController.monthView;
		assertEquals(9, month.selectedDay);
		// the day menu's "new page"
		month.performLongClick();
		a.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(26));
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(FiiNote.class.getName(), next.getComponent().getClassName());
		assertTrue(a.isFinishing());
		String id = AppSettings.load(a).currentPage;

		// the editor opens that page, dated that day; what is typed on it is there after a restart
		ActivityController<FiiNote> c = Robolectric.buildActivity(FiiNote.class, next).setup();
		waitForPage(id);
		assertEquals(id, AppSettings.currentNote.id);
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(NoteStorage.notesStore().find(id).modified);
		assertEquals(2021, day.get(Calendar.YEAR));
		assertEquals(2, day.get(Calendar.MONTH));
		assertEquals(9, day.get(Calendar.DAY_OF_MONTH));
		c.get().handleKey(1, true);
		c.get().editor.getText().append("dentist at nine");
		c.pause().stop().destroy();
		AppSettings.currentNote = null;
		FiiNote again = Robolectric.buildActivity(FiiNote.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		waitForPage(id);
		assertEquals("dentist at nine", again.editor.getText().toString());
		// still dated that day, in its date row
		assertEquals(20210209, again.topMenuController.year * 10000 + again.topMenuController.month * 100 + again.topMenuController.day);
	}

	@Test
	public void newPageOnADayWhileTheTrashIsOpenIsANotesPage() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		assertTrue(NoteStorage.init(host, true) <= 0);
		// the editor showed a page of the trash when the calendar was opened
		AppSettings.currentBook = NoteStorage.FOLDER_TRASH;
		CalendarActivity a = Robolectric.buildActivity(CalendarActivity.class, new Intent()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		a.pageController.monthView.performLongClick();
		a.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(26));
		String id = AppSettings.load(a).currentPage;
		assertTrue(NoteStorage.notesStore().find(id) != null);
		// the editor opens that page
		Robolectric.buildActivity(FiiNote.class, shadowOf(a).getNextStartedActivity()).setup();
		waitForPage(id);
		assertEquals(id, AppSettings.currentNote.id);
	}

	/** Waits (20 s at most) until the editor shows the page id, loaded. */
	private static void waitForPage(String id) throws InterruptedException {
		for (int i = 0; i < 2400 && !(AppSettings.currentNote != null && AppSettings.currentNote.isLoaded() && id.equals(AppSettings.currentNote.id)); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
