package com.selrara.fiinote.calendar;

import android.view.View;

/**
 * The arrows beside the month title turn to the next or previous month.
 */
final class MonthButtonListener implements View.OnClickListener {
	final CalendarActivity activity;
	final boolean next;

	MonthButtonListener(CalendarActivity activity, boolean next) {
		this.activity = activity;
		this.next = next;
	}

	@Override
	public final void onClick(View v) {
		if (next)
			activity.scrollToNext();
		else
			activity.scrollToPrev();
	}
}
