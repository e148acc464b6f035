/*
 * Stores the picked year, month and day in the alarm being set up, then enables confirming and
 * refreshes the menu.
 */
package com.selrara.fiinote.leftmenu;

import android.widget.DatePicker;
import android.app.DatePickerDialog;

/**
 * The date chosen for the alarm.
 */
final class DateSetListener implements DatePickerDialog.OnDateSetListener {
	final CalendarDateClickListener parent;

	DateSetListener(CalendarDateClickListener parent) {
		this.parent = parent;
	}

	@Override
	public final void onDateSet(DatePicker view, int year, int month, int day) {
		parent.menu.alarmInfo.year = year;
		// DatePicker months are zero-based, with January as 0.
		parent.menu.alarmInfo.month = month;
		parent.menu.alarmInfo.day = day;
		parent.menu.confirmButton.setEnabled(true);
		parent.menu.refresh();
	}
}
