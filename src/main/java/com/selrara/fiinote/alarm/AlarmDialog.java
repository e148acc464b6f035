/*
 * Builds the ringing alarm dialog from the host activity's intent. AlarmInfo parses the options,
 * AlarmStore supplies the title, and a time prefix is added when the intent carried one. Showing
 * the dialog starts the ringing through the host's AlarmScheduler, and dismissing it stops the
 * ringing. Both buttons reset the activity's alarm, and snooze first schedules a new ring through
 * CallAlarm.
 */
package com.selrara.fiinote.alarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.selrara.fiinote.R;
import com.selrara.fiinote.calendar.CalendarActivity;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.AlarmEntry;
import com.selrara.fiinote.storage.AlarmStore;

/**
 * The ringing alarm over the editor or the calendar: shows its title, rings through the activity's
 * AlarmScheduler, and is closed or snoozed.
 */
public class AlarmDialog extends AlertDialog {
	final Activity activity;
	final AlarmInfo info;

	public AlarmDialog(Activity activity, String alarmId) {
		super(activity);
		this.activity = activity;
		Intent intent = activity.getIntent();
		// The alarmId argument replaces any id read from the intent's data uri.
		info = intent != null ? AlarmInfo.from(intent) : new AlarmInfo();
		info.id = alarmId;
		if (intent == null || !intent.hasExtra("WEEK")) {
			// opened without the alarm's options: the default alarm sound and vibration
			info.ring = 1;
			info.vibrate = true;
		}
		AlarmEntry entry = AlarmStore.getInstance() != null ? AlarmStore.getInstance().findById(alarmId) : null;
		setTitle(R.string.alarm);
		String title = entry != null && entry.title != null && entry.title.length() > 0 ? entry.title : "";
		// Hour and minute stay -1 unless a six-field WEEK extra was parsed, so the time shows only
		// then; e.g. 7 and 5 put "07:05  " before the title.
		if (info.hour >= 0 && info.minute >= 0)
			title = String.format("%02d:%02d  ", info.hour, info.minute) + title;
		setMessage(title);
		// Back cannot close the dialog, so it closes only through OK or snooze.
		setCancelable(false);
		setButton(BUTTON_POSITIVE, activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				AlarmStore.resetActivityAlarm(AlarmDialog.this.activity);
			}
		});
		setButton(BUTTON_NEUTRAL, activity.getString(R.string.snooze), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				CallAlarm.snooze(AlarmDialog.this.activity, info);
				AlarmStore.resetActivityAlarm(AlarmDialog.this.activity);
			}
		});
	}

	/**
	 * Only the editor and the calendar hold a scheduler; any other host gets null, and the dialog
	 * stays silent.
	 */
	AlarmScheduler scheduler() {
		if (activity instanceof FiiNote)
			return ((FiiNote) activity).alarmScheduler;
		if (activity instanceof CalendarActivity)
			return ((CalendarActivity) activity).alarmScheduler;
		return null;
	}

	@Override
	public void show() {
		super.show();
		AlarmScheduler s = scheduler();
		if (s != null)
			s.ring(info);
	}

	@Override
	public void dismiss() {
		AlarmScheduler s = scheduler();
		if (s != null)
			s.stop();
		super.dismiss();
	}
}
