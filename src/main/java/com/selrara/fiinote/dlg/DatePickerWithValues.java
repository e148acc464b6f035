/*
 * Date picker dialog that keeps its own copy of the selected year, month and day. They start from
 * the constructor values and are updated on each onDateChanged, so callers can read the current
 * selection through the getters. month holds the picker's month as passed in, which DatePicker
 * counts from zero.
 */
package com.selrara.fiinote.dlg;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

public final class DatePickerWithValues extends DatePickerDialog {
	private int year;
	private int month;
	private int day;
	
	public DatePickerWithValues(Context context, OnDateSetListener callBack, int year, int month, int day) {
		super(context, callBack, year, month, day);
		this.year=year;
		this.month=month;
		this.day=day;
	}

	public final int getYear() {
		return year;
	}

	public final int getMonth() {
		return month;
	}

	public final int getDay() {
		return day;
	}
	@Override
	public final void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		super.onDateChanged(view, year, monthOfYear, dayOfMonth);
		this.year=year;
		this.month=monthOfYear;
		this.day=dayOfMonth;
	}
}
