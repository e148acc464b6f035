/*
 * Date range dialog built on one date picker, with a custom title that holds two tappable labels.
 * The highlighted label shows which end of the range the picker is editing. The caller's calendars
 * are kept as startDate and endDate and are written only when a date is set. startDisplay and
 * endDisplay are working copies that the title listeners and the set listener edit in the
 * meantime.
 */
package com.selrara.fiinote.browser;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.selrara.fiinote.R;
import com.selrara.fiinote.layout.ViewInflater;
import com.selrara.fiinote.widgets.ViewUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;

public final class DateRangeDialog
{
	DatePickerDialog picker;
	
	private TextView fromTitle, toTitle;
	GregorianCalendar startDate, endDate, startDisplay, endDisplay;
	
	boolean fromActive;
	private View.OnClickListener listener;
	
	public DateRangeDialog(Context context, GregorianCalendar start, GregorianCalendar end, View.OnClickListener buttonListener, boolean fromActive)
	{
		this.fromActive= fromActive;
		startDate= start;
		endDate= end;
		startDisplay= new GregorianCalendar();
		startDisplay.setTime(start.getTime());
		endDisplay= new GregorianCalendar();
		endDisplay.setTime(end.getTime());
		// endDate is the exclusive midnight after the last day, so an end of 11 March 00:00 shows
		// as 10 March in the picker.
		endDisplay.add(Calendar.DAY_OF_MONTH, -1);
		listener= buttonListener;
		
		View titleView= ViewInflater.inflate(context, R.layout.dlg_from_to_title);
		fromTitle= (TextView) titleView.findViewById(R.id.fromtitle);
		toTitle= (TextView) titleView.findViewById(R.id.totitle);
		updateTitleColors();
		// The picker opens on the date of whichever end is active.
		picker= ViewUtils.createDatePickerDialog(context, new DateRangeSetListener(this, buttonListener), this.fromActive ? startDisplay.get(Calendar.YEAR) : endDisplay.get(Calendar.YEAR),
				this.fromActive ? startDisplay.get(Calendar.MONTH) : endDisplay.get(Calendar.MONTH),
				this.fromActive ? startDisplay.get(Calendar.DAY_OF_MONTH) : endDisplay.get(Calendar.DAY_OF_MONTH));
		picker.setCustomTitle(titleView);
		fromTitle.setOnClickListener(new FromTitleClickListener(this));
		toTitle.setOnClickListener(new ToTitleClickListener(this));
	}
	
	/**
	 * Colours the active label blue and the other grey. Call it after every change to fromActive.
	 */
	final void updateTitleColors()
	{
		if(fromActive) 
		{
			fromTitle.setTextColor(0xFF43B0FF);
			toTitle.setTextColor(0xFF808080);
		}
		else 
		{
			toTitle.setTextColor(0xFF43B0FF);
			fromTitle.setTextColor(0xFF808080);
		}
	}
	
	public void show()
	{
		picker.show();
	}
}
