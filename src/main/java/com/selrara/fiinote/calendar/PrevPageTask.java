/*
 * Runnable that, when run, moves the given calendar activity to its previous page through
 * goPrevious.
 */
package com.selrara.fiinote.calendar;

final class PrevPageTask implements Runnable {
	final CalendarActivity activity;

	PrevPageTask(CalendarActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.goPrevious();
	}
}
