/*
 * Carries one alarm between intents. from() reads the id and the snoozed flag from the data uri
 * and the options from the extras. toIntent() writes the options back under the same keys, as
 * CallAlarm.snooze does before it schedules again. Date and time fields default to -1, meaning
 * unset.
 */
package com.selrara.fiinote.alarm;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * One alarm as CallAlarm receives it: the id from the data uri (fiinote_alarm://id, or
 * fiinote_snooze_alarm://id after a snooze) and the options AlarmStore.scheduleAll puts in the extras.
 */
public final class AlarmInfo {
	public String id;
	public String file;
	public int weekDays;
	public int year = -1, month = -1, day = -1, hour = -1, minute = -1;
	public int volume;
	public boolean vibrate;
	public String bp;
	public int lt;
	public int ring;
	public String sound;
	public int snooze;
	public boolean unlock;
	public boolean snoozed;

	public static AlarmInfo from(Intent intent) {
		AlarmInfo a = new AlarmInfo();
		Uri uri = intent.getData();
		if (uri != null) {
			a.id = uri.getHost();
			a.snoozed = "fiinote_snooze_alarm".equals(uri.getScheme());
		}
		Bundle b = intent.getExtras();
		if (b == null)
			return a;
		a.file = b.getString("FILE");
		String week = b.getString("WEEK");
		if (week != null) {
			String[] f = week.split(",");
			// WEEK holds weekDays,year,month,day,hour,minute; any other field count leaves every
			// one of them at its default.
			if (f.length == 6) {
				try {
					a.weekDays = Integer.parseInt(f[0]);
					a.year = Integer.parseInt(f[1]);
					a.month = Integer.parseInt(f[2]);
					a.day = Integer.parseInt(f[3]);
					a.hour = Integer.parseInt(f[4]);
					a.minute = Integer.parseInt(f[5]);
				} catch (NumberFormatException e) {
					// A bad number resets only weekDays and keeps the fields parsed before it;
					// e.g. "3,5,x,1,7,0" leaves weekDays 0, year 5 and month -1.
					a.weekDays = 0;
				}
			}
		}
		a.volume = toInt(b.get("VOL"));
		a.vibrate = toInt(b.get("VIB")) != 0;
		Object bp = b.get("BP");
		a.bp = bp != null ? bp.toString() : null;
		a.lt = toInt(b.get("LT"));
		a.ring = toInt(b.get("RING"));
		Object snd = b.get("SND");
		// An empty string means no sound, which matches what toIntent writes for a null sound.
		a.sound = snd == null || "".equals(snd) ? null : snd.toString();
		a.snooze = toInt(b.get("SNZ"));
		a.unlock = toInt(b.get("UNL")) != 0;
		return a;
	}

	// the extras carry whatever type the entry's field has: numbers, booleans or strings
	static int toInt(Object o) {
		if (o instanceof Number)
			return ((Number) o).intValue();
		if (o instanceof Boolean)
			return ((Boolean) o) ? 1 : 0;
		if (o instanceof String)
			try {
				return Integer.parseInt((String) o);
			} catch (NumberFormatException e) {
				return 0;
			}
		return 0;
	}

	public void toIntent(Intent intent) {
		if (file != null)
			intent.putExtra("FILE", file);
		// All six fields are written, -1 included, so from() reads them back unchanged.
		intent.putExtra("WEEK", weekDays + "," + year + "," + month + "," + day + "," + hour + "," + minute);
		intent.putExtra("VOL", volume);
		intent.putExtra("VIB", vibrate);
		intent.putExtra("BP", bp);
		intent.putExtra("LT", lt);
		intent.putExtra("RING", ring);
		intent.putExtra("SND", sound == null ? "" : sound);
		intent.putExtra("SNZ", snooze);
		intent.putExtra("UNL", unlock);
	}

	/**
	 * An alarm counts as one-off only with no weekdays and a full year, month and day; any other
	 * combination repeats.
	 */
	public boolean isRepeating() {
		return weekDays != 0 || year == -1 || month == -1 || day == -1;
	}

	// minutes a snooze waits; the entry's own value, else 10
	public int snoozeMinutes() {
		return snooze > 0 ? snooze : 10;
	}
}
