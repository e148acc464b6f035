package com.selrara.fiinote.storage;

import android.content.Context;

import com.selrara.fiinote.widgets.ViewUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The date and time formats of lists, titles and inserted dates: the user's choice kept in the
 * settings (PH__dateFmt, PH__timeFmt), or the system's for the locale.
 */
public final class DateFormats {
	static DateFormats instance;
	/** pattern of a full date, for android.text.format.DateFormat */
	public static String pattern;
	public static String monthFormat = "MMMM yyyy";
	public static DateFormat dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

	public String dateFormat;
	public String timeFormat;
	/** 0 month before day, 1 day before month, 2 year first */
	public int dateOrder;
	public boolean use12Hour;

	public static DateFormats current() {
		return instance;
	}

	/**
	 * Loads the formats once (again when force is set); false when the settings can't be read.
	 */
	public static boolean init(Context context, boolean force) {
		if (instance != null && !force) return true;
		AppSettings.load(context);
		if (AppSettings.prefs == null) return false;
		DateFormats f = new DateFormats();
		String d = AppSettings.prefs.getString("PH__dateFmt", null);
		String t = AppSettings.prefs.getString("PH__timeFmt", null);
		if (d == null) {
			DateFormat df = android.text.format.DateFormat.getDateFormat(context);
			d = df instanceof SimpleDateFormat ? ((SimpleDateFormat) df).toPattern() : AppSettings.dateFormats[0];
		}
		if (t == null) t = android.text.format.DateFormat.is24HourFormat(context) ? "HH:mm" : "h:mm a";
		f.set(d, t);
		instance = f;
		return true;
	}

	final void set(String d, String t) {
		dateFormat = d;
		timeFormat = t;
		int y = d.indexOf('y'), m = d.indexOf('M'), day = d.indexOf('d');
		dateOrder = (y >= 0 && y < m && y < day) ? 2 : (day >= 0 && day < m ? 1 : 0);
		use12Hour = t.indexOf('h') >= 0 || t.indexOf('K') >= 0;
		pattern = d;
		dateTimeFormat = new SimpleDateFormat(d + " " + t, Locale.getDefault());
	}

	/**
	 * Keeps the chosen formats and uses them at once.
	 */
	public static void apply(Context context, String d, String t) {
		AppSettings.load(context);
		if (AppSettings.prefs != null) {
			ViewUtils.applyEditor(AppSettings.prefs.edit().putString("PH__dateFmt", d).putString("PH__timeFmt", t));
		}
		if (instance == null) instance = new DateFormats();
		instance.set(d, t);
	}

	public static void reset() {
		instance = null;
	}
}
