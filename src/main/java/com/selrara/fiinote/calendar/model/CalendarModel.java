package com.selrara.fiinote.calendar.model;

import android.content.Context;

import com.selrara.fiinote.storage.AlarmStore;
import com.selrara.fiinote.storage.CalendarIndex;
import com.selrara.fiinote.widgets.DateUtil;

import java.util.Calendar;

/**
 * Which days of a month have something: an alarm, or a day sheet (CalendarIndex names sheets by
 * their day number).
 */
public final class CalendarModel {
	final Context context;

	public CalendarModel(Context context) {
		this.context = context;
	}

	/** marks[d - 1] for day d of the month (0-based month). */
	public boolean[] markedDays(int year, int month) {
		boolean[] marks = new boolean[31];
		AlarmStore store = AlarmStore.getInstance();
		if (store != null) {
			boolean[] alarms = store.markedDays(year, month);
			for (int i = 0; i < 31 && i < alarms.length; i++)
				marks[i] = alarms[i];
		}
		CalendarIndex index = CalendarIndex.getInstance();
		if (index != null) {
			int days = daysInMonth(year, month);
			for (int d = 1; d <= days; d++)
				if (index.getModified(sheetName(year, month, d)) > 0)
					marks[d - 1] = true;
		}
		return marks;
	}

	public static int daysInMonth(int year, int month) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month, 1);
		return c.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/** The name of a day's sheet: its day number, e.g. "20240515". */
	public static String sheetName(int year, int month, int day) {
		return String.valueOf(DateUtil.toDayNumber(year, month + 1, day));
	}
}
