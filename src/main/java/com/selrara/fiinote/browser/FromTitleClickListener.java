/*
 * Switches the shared picker from the end date to the start date. The date the picker shows is
 * saved into endDisplay first, so the end keeps any change not yet confirmed. The picker is then
 * moved to startDisplay. A tap while the start is already active does nothing.
 */
package com.selrara.fiinote.browser;

import android.view.View;

import com.selrara.fiinote.dlg.DatePickerWithValues;

import java.util.Calendar;

final class FromTitleClickListener implements View.OnClickListener
{
	final DateRangeDialog parent;
	
	FromTitleClickListener(DateRangeDialog parent)
	{
		this.parent= parent;
	}
	
	@Override
	public void onClick(View v)
	{
		if(!parent.fromActive)
		{
			parent.fromActive= !parent.fromActive;
			parent.updateTitleColors();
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
			parent.picker.updateDate(parent.startDisplay.get(Calendar.YEAR), 
					parent.startDisplay.get(Calendar.MONTH), parent.startDisplay.get(Calendar.DAY_OF_MONTH));
		}
	}
}
