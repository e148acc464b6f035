/*
 * Applies a picked date to the given paths in the given book through NoteStorage.setDate. Only
 * when that call returns true is the browser list refreshed, with both flags set.
 */
package com.selrara.fiinote.browser;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import com.selrara.fiinote.storage.BookHandle;
import com.selrara.fiinote.storage.NoteStorage;

final class DateSetListener implements DatePickerDialog.OnDateSetListener
{
	final BookHandle note;
	final String[] paths;
	final BrowserActivity activity;
	
	DateSetListener(BrowserActivity activity, BookHandle note, String[] paths)
	{
		this.activity= activity;
		this.note= note;
		this.paths= paths;
	}
	
	@Override
	public void onDateSet(DatePicker view, int year, int month, int day)
	{
		if(NoteStorage.setDate(activity, note, paths, year, month, day)) 
			activity.refreshList(true, true);
	}
}
