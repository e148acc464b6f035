/*
 * When a date is set, the picker's date is copied into the active end's display calendar. Both
 * ends are then set to midnight, with the end made exclusive, and an empty or reversed range is
 * repaired. Finally the result is written into the caller's calendars and the caller's click
 * listener is called. The date is read from the dialog itself, through DatePickerWithValues when
 * the dialog is one, not from the callback arguments.
 */
package com.selrara.fiinote.browser;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.DatePicker;

import com.selrara.fiinote.dlg.DatePickerWithValues;

import java.util.Calendar;
import java.util.GregorianCalendar;

final class DateRangeSetListener implements DatePickerDialog.OnDateSetListener
{
	final DateRangeDialog parent;
	final View.OnClickListener listener;
	
	DateRangeSetListener(DateRangeDialog parent, View.OnClickListener listener)
	{
		this.parent= parent;
		this.listener= listener;
	}
	
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
	{
		if(parent.fromActive)
		{
			if(parent.picker instanceof DatePickerWithValues) 
			{
				parent.startDisplay.set(Calendar.YEAR, ((DatePickerWithValues)parent.picker).getYear());
				parent.startDisplay.set(Calendar.MONTH, ((DatePickerWithValues)parent.picker).getMonth() );
				parent.startDisplay.set(Calendar.DAY_OF_MONTH, ((DatePickerWithValues)parent.picker).getDay() );
			}
			else
			{
				parent.startDisplay.set(Calendar.YEAR, parent.picker.getDatePicker().getYear());
				parent.startDisplay.set(Calendar.MONTH, parent.picker.getDatePicker().getMonth() );
				parent.startDisplay.set(Calendar.DAY_OF_MONTH, parent.picker.getDatePicker().getDayOfMonth() );
			}
		}
		else
		{
			if(parent.picker instanceof DatePickerWithValues) 
			{
				parent.endDisplay.set(Calendar.YEAR, ((DatePickerWithValues)parent.picker).getYear());
				parent.endDisplay.set(Calendar.MONTH, ((DatePickerWithValues)parent.picker).getMonth() );
				parent.endDisplay.set(Calendar.DAY_OF_MONTH, ((DatePickerWithValues)parent.picker).getDay() );
			}
			else
			{
				parent.endDisplay.set(Calendar.YEAR, parent.picker.getDatePicker().getYear());
				parent.endDisplay.set(Calendar.MONTH, parent.picker.getDatePicker().getMonth() );
				parent.endDisplay.set(Calendar.DAY_OF_MONTH, parent.picker.getDatePicker().getDayOfMonth() );
			}
		}
		
		// 保证开始日期小于等于结束日期，注意结束日期是下一天的0点0分0秒
		parent.startDisplay.set(Calendar.HOUR_OF_DAY, 0);
		parent.startDisplay.set(Calendar.MINUTE, 0);
		parent.startDisplay.set(Calendar.SECOND, 0);
		parent.startDisplay.set(Calendar.MILLISECOND, 0);
		parent.endDisplay.set(Calendar.HOUR_OF_DAY, 0);
		parent.endDisplay.set(Calendar.MINUTE, 0);
		parent.endDisplay.set(Calendar.SECOND, 0);
		parent.endDisplay.set(Calendar.MILLISECOND, 0);
		// The display end holds the last included day, so one day is added: picking 10 March gives
		// an end of 11 March 00:00.
		parent.endDisplay.add(Calendar.DAY_OF_MONTH, 1);
		
		// before() is strict, so an equal start and end also counts as empty: a start of 12 March
		// against an end of 12 March 00:00 (last day 11 March) is repaired.
		if(!parent.startDisplay.before(parent.endDisplay)) 
		{
			if(parent.fromActive) 
			{
				// 如果已经大于等于结束日期
				// 修改结束日期为now，再判断
				parent.endDisplay= new GregorianCalendar();
				// The new calendar holds the current time. Clearing the time fields and adding a
				// day makes the end the midnight after today.
				parent.endDisplay.set(Calendar.HOUR_OF_DAY, 0);
				parent.endDisplay.set(Calendar.MINUTE, 0);
				parent.endDisplay.set(Calendar.SECOND, 0);
				parent.endDisplay.set(Calendar.MILLISECOND, 0);
				parent.endDisplay.add(Calendar.DAY_OF_MONTH, 1);
				if(!parent.startDisplay.before(parent.endDisplay)) 
				{
					// 如果仍大于等于结束日期，设置开始日期为结束日期的前一天
					parent.startDisplay.setTime(parent.endDisplay.getTime());
					// With the end at tomorrow 00:00, this leaves the start at today 00:00, a
					// one-day range.
					parent.startDisplay.add(Calendar.DAY_OF_MONTH, -1);
				}
			}
			else 
			{
				// 设置开始日期为结束日期的前一天
				parent.startDisplay.setTime(parent.endDisplay.getTime());
				// Example: with a start of 20 March and an end picked as 15 March, the end becomes
				// 16 March 00:00 and the start 15 March.
				parent.startDisplay.add(Calendar.DAY_OF_MONTH, -1);
			}
		}
		// setTime updates the caller's own calendar objects in place, even though endDisplay may
		// have been replaced. The listener called next then sees the new range.
		parent.startDate.setTime(parent.startDisplay.getTime());
		parent.endDate.setTime(parent.endDisplay.getTime());
		listener.onClick(view);
	}
}
