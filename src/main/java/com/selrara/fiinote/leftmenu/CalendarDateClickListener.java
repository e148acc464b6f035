/*
 * Opens a date picker preset from menu.alarmInfo, where -1 in year, month or day leaves that field
 * at today's value. The dialog is stored in menu.datePickerDialog, and a DateSetListener wrapping
 * this listener receives the chosen date.
 */
package com.selrara.fiinote.leftmenu;

import android.app.Activity;
import android.view.View;

import com.selrara.fiinote.R;
import com.selrara.fiinote.widgets.ViewUtils;

import java.util.Calendar;

final class CalendarDateClickListener implements View.OnClickListener
{
	final LeftMenuState menu;
	final Activity activity;

	CalendarDateClickListener( LeftMenuState lm , Activity a)
	{
		menu = lm;
		activity = a;
	}

	@Override
	public final void onClick( View view )
	{
		Calendar calendar = Calendar.getInstance();
		// Starting from day 1 stops a year or month change from rolling over: on the 31st, moving
		// to month 1 (February) would otherwise normalize into March.
		if( menu.alarmInfo.day!=-1 || menu.alarmInfo.month!=-1 )
			calendar.set( Calendar.DATE , 1);
		if( menu.alarmInfo.year!=-1 )
			calendar.set( Calendar.YEAR , menu.alarmInfo.year);
		if( menu.alarmInfo.month!=-1 )
			calendar.set( Calendar.MONTH , menu.alarmInfo.month );
		if( menu.alarmInfo.day!=-1 )
		{
			calendar.set( Calendar.DATE , menu.alarmInfo.day );
			// day past the end of the month: use the month's last day
			if( menu.alarmInfo.day!=calendar.get( Calendar.DATE ) )
			{
				calendar.set( Calendar.DATE , 1);
				calendar.add( Calendar.DATE , -1);
			}
		}
		menu.datePickerDialog = ViewUtils.createDatePickerDialog(activity, new DateSetListener(this), calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
		menu.datePickerDialog.setTitle(R.string.alarm_date);
		menu.datePickerDialog.show();
	}
}
