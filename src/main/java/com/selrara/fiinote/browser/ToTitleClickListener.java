/*
 * Switches the shared picker from the start date to the end date. The date the picker shows is
 * saved into startDisplay first, so the start keeps any change not yet confirmed. The picker is
 * then moved to endDisplay. A tap while the end is already active does nothing.
 */
package com.selrara.fiinote.browser;

import android.view.View;

import com.selrara.fiinote.dlg.DatePickerWithValues;

import java.util.Calendar;

final class ToTitleClickListener implements View.OnClickListener
{
	final DateRangeDialog parent;
	
	ToTitleClickListener(DateRangeDialog parent)
	{
		this.parent= parent;
	}
	
	@Override
	public void onClick(View v)
	{
		if(parent.fromActive)
		{
			parent.fromActive= !parent.fromActive;
			parent.updateTitleColors();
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
			parent.picker.updateDate(parent.endDisplay.get(Calendar.YEAR), parent.endDisplay.get(Calendar.MONTH), parent.endDisplay.get(Calendar.DAY_OF_MONTH));
		}
	}
}
