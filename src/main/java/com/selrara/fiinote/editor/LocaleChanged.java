/*
 * On receipt, re-initializes storage paths and rebuilds the locale-dependent settings: weekday
 * names, locale, default terms from resources, and the date and time formats.
 */
package com.selrara.fiinote.editor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selrara.fiinote.R;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.DateFormats;
import com.selrara.fiinote.storage.StoragePaths;

public class LocaleChanged extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		StoragePaths.initPaths(context);
		AppSettings.initWeekdayNames();
		AppSettings.initLocale(context);
		AppSettings.defaultTerms = context.getResources().getStringArray(R.array.def_terms);
		// When no current formats exist, nothing is reapplied.
		DateFormats formats = DateFormats.current();
		if (formats != null)
			DateFormats.apply(context, formats.dateFormat, formats.timeFormat);
	}
	
}
