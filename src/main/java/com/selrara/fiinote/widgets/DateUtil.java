package com.selrara.fiinote.widgets;

import java.util.Calendar;

/**
 * Date helpers. A day number is year*10000 + month*100 + day with a 1-based month, so it sorts by date;
 * weekdays are 0 for Sunday to 6 for Saturday, the bit order of an alarm's weekDays.
 */
public final class DateUtil {
	private DateUtil() {
	}

	public static int toDayNumber(int year, int month, int day) {
		return year * 10000 + month * 100 + day;
	}

	// month is 0-based here, as Calendar has it
	public static boolean isToday(int year, int month, int day) {
		Calendar cal = Calendar.getInstance();
		return cal.get(Calendar.YEAR) == year && cal.get(Calendar.MONTH) == month && cal.get(Calendar.DATE) == day;
	}

	// month is 1-based
	public static int dayOfWeek(int year, int month, int day) {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(year, month - 1, day);
		return cal.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
	}

	// month is 0-based; Saturday and Sunday are the days off
	public static boolean isHoliday(int year, int month, int day) {
		int w = dayOfWeek(year, month + 1, day);
		return w == 0 || w == 6;
	}
}
