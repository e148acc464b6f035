package com.selrara.fiinote.storage;

import android.content.Context;
import android.os.Build;

import com.selrara.fiinote.widgets.BaseNode;
import com.selrara.fiinote.widgets.ViewUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

/**
 * One reminder of alarm.nta. weekDays bits 0-6 repeat on Sunday..Saturday, bit 7 monthly, bit 8
 * yearly; year/month (0-based)/day set a single date, -1 meaning any.
 */
public class AlarmEntry extends BaseNode implements Comparable<AlarmEntry> {
	public String id;
	public String file;
	public String title;
	public int weekDays;
	public int year = -1, month = -1, day = -1, hour, minute;
	public int volume;
	public boolean vibrate;
	public String bp;
	public int lt;
	public int ring;
	public String sound;
	public int snooze;
	public boolean unl;
	public boolean active = true;
	public int index;

	AlarmEntry() {
	}

	/**
	 * A new alarm at the calendar's minute, on its date unless repeat is set (then the repeat days
	 * are chosen later), with the app's ring settings.
	 */
	public AlarmEntry(Calendar c, boolean repeat, int ringTime, boolean volMode, boolean snoozeWhenCall, boolean autoUnlock) {
		id = NoteEntry.newId();
		hour = c.get(Calendar.HOUR_OF_DAY);
		minute = c.get(Calendar.MINUTE);
		if (!repeat) {
			year = c.get(Calendar.YEAR);
			month = c.get(Calendar.MONTH);
			day = c.get(Calendar.DATE);
		}
		ring = ringTime;
		volume = volMode ? 1 : 0;
		vibrate = !volMode;
		snooze = snoozeWhenCall ? 1 : 0;
		unl = autoUnlock;
	}

	/** Lists of alarms run by the time of day they ring. */
	public final int compareTo(AlarmEntry a) {
		return hour * 60 + minute - (a.hour * 60 + a.minute);
	}

	/** Same page and same time: the two would ring together. */
	public final boolean matches(AlarmEntry a) {
		return (file == null ? a.file == null : file.equals(a.file)) && weekDays == a.weekDays && year == a.year
				&& month == a.month && day == a.day && hour == a.hour && minute == a.minute;
	}

	public final boolean canSchedule() {
		return active && hour >= 0 && minute >= 0;
	}

	/** Alarms with sound show the alarm icon; silent ones are only notices. */
	public final boolean showsAlarmIcon() {
		return volume > 0 || vibrate;
	}

	/** A one-time alarm whose time is not after the given minute. Repeating ones never expire. */
	public final boolean isExpired(int y, int m, int d, int h, int min) {
		if (weekDays != 0 || year == -1 || month == -1 || day == -1)
			return false;
		long mine = (((year * 12L + month) * 32 + day) * 24 + hour) * 60 + minute;
		long now = (((y * 12L + m) * 32 + d) * 24 + h) * 60 + min;
		return mine <= now;
	}

	/** Whether it rings on that date; lastDay is the month's last day (a day past it rings then). */
	public final boolean occursOn(int y, int m, int d, int lastDay) {
		if (!active)
			return false;
		if ((weekDays & 0x7f) != 0) {
			Calendar c = Calendar.getInstance();
			c.set(y, m, d);
			return (weekDays & (1 << (c.get(Calendar.DAY_OF_WEEK) - 1))) != 0;
		}
		int dd = day > lastDay ? lastDay : day;
		if ((weekDays & (1 << 7)) != 0)
			return dd == d;
		if ((weekDays & (1 << 8)) != 0)
			return month == m && dd == d;
		return (year == y || year == -1) && (month == m || month == -1) && dd == d;
	}

	/** The next time it rings from now. */
	public final Date nextDate() {
		Calendar now = Calendar.getInstance();
		Calendar c = Calendar.getInstance();
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		if (weekDays == 0 && year != -1 && month != -1 && day != -1) {
			c.set(year, month, day);
			return c.getTime();
		}
		for (int i = 0; i < 400; ++i) {
			int last = c.getActualMaximum(Calendar.DAY_OF_MONTH);
			if (c.after(now) && occursOn(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), last))
				return c.getTime();
			c.add(Calendar.DATE, 1);
		}
		return c.getTime();
	}

	/** 1 asks for an exact alarm-clock alarm (with sound on API 21+), 0 for a plain exact wakeup. */
	public final int scheduleFlag(Context context) {
		return showsAlarmIcon() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 1 : 0;
	}

	public final void write(OutputStream os, byte[] buf) throws IOException {
		ViewUtils.writeString(os, id, buf);
		ViewUtils.writeString(os, file, buf);
		ViewUtils.writeString(os, title, buf);
		ViewUtils.writeInt(os, weekDays, buf);
		ViewUtils.writeInt(os, year, buf);
		ViewUtils.writeInt(os, month, buf);
		ViewUtils.writeInt(os, day, buf);
		ViewUtils.writeInt(os, hour, buf);
		ViewUtils.writeInt(os, minute, buf);
		ViewUtils.writeInt(os, volume, buf);
		ViewUtils.writeString(os, bp, buf);
		ViewUtils.writeInt(os, lt, buf);
		ViewUtils.writeInt(os, ring, buf);
		ViewUtils.writeString(os, sound, buf);
		ViewUtils.writeInt(os, snooze, buf);
		ViewUtils.writeInt(os, (vibrate ? 1 : 0) | (unl ? 2 : 0) | (active ? 4 : 0), buf);
	}

	public static AlarmEntry read(InputStream is, byte[] buf) throws IOException {
		AlarmEntry a = new AlarmEntry();
		a.id = ViewUtils.readString(is, buf);
		a.file = ViewUtils.readString(is, buf);
		a.title = ViewUtils.readString(is, buf);
		a.weekDays = ViewUtils.readInt(is, buf);
		a.year = ViewUtils.readInt(is, buf);
		a.month = ViewUtils.readInt(is, buf);
		a.day = ViewUtils.readInt(is, buf);
		a.hour = ViewUtils.readInt(is, buf);
		a.minute = ViewUtils.readInt(is, buf);
		a.volume = ViewUtils.readInt(is, buf);
		a.bp = ViewUtils.readString(is, buf);
		a.lt = ViewUtils.readInt(is, buf);
		a.ring = ViewUtils.readInt(is, buf);
		a.sound = ViewUtils.readString(is, buf);
		a.snooze = ViewUtils.readInt(is, buf);
		int flags = ViewUtils.readInt(is, buf);
		a.vibrate = (flags & 1) != 0;
		a.unl = (flags & 2) != 0;
		a.active = (flags & 4) != 0;
		return a;
	}

	/** The reminder's title, else the title of its page. */
	public final String getTitle(Context c) {
		if (title != null && title.length() > 0)
			return title;
		NoteEntry ne = file == null ? null : NoteStorage.findPage(file, null);
		return ne == null ? "" : ne.getTitle(true);
	}

	/** When it rings: the time, and the date or the repeat days. */
	public final String getDescription(Context c) {
		Date d = nextDate();
		String time = android.text.format.DateFormat.getTimeFormat(c).format(d);
		if ((weekDays & 0x7f) == 0)
			return android.text.format.DateFormat.getDateFormat(c).format(d) + " " + time;
		StringBuilder sb = new StringBuilder(time);
		String[] names = new java.text.DateFormatSymbols().getShortWeekdays();
		for (int i = 0; i < 7; ++i)
			if ((weekDays & (1 << i)) != 0)
				sb.append(' ').append(names[i + 1]);
		return sb.toString();
	}

	public final Date getDueDate() {
		return nextDate();
	}

	/** The time left until it rings, as h:mm:ss. */
	public final String formatRemaining(Context c, long ms) {
		return android.text.format.DateUtils.formatElapsedTime(ms / 1000);
	}
}
