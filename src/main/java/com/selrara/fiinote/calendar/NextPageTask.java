/*
 * Runnable that turns the calendar to the next page through the activity's goNext.
 */
package com.selrara.fiinote.calendar;

final class NextPageTask implements Runnable {
	final CalendarActivity activity;

	NextPageTask(CalendarActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.goNext();
	}
}
