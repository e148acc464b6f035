package com.selrara.fiinote.calendar;

import com.selrara.fiinote.widgets.DateUtil;

/**
 * Shows the month of y/m (0-based month, as monthView has it) with day d selected; fromYear and
 * fromMonth are the month that was shown.
 */
final class NavigateTask implements Runnable {
	final CalendarActivity activity;
	final int year, month, day, fromYear, fromMonth;

	NavigateTask(CalendarActivity activity, int year, int month, int day, int fromYear, int fromMonth) {
		this.activity = activity;
		this.year = year;
		this.month = month;
		this.day = day;
		this.fromYear = fromYear;
		this.fromMonth = fromMonth;
	}

	@Override
	public final void run() {
		PageController pc = activity.pageController;
		if (pc.monthView.year == fromYear && pc.monthView.month == fromMonth)
			pc.show(DateUtil.toDayNumber(year, month + 1, day), true);
	}
}
