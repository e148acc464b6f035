package com.selrara.fiinote.leftmenu;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import com.selrara.fiinote.R;
import com.selrara.fiinote.browser.BrowserActivity;
import com.selrara.fiinote.calendar.CalendarActivity;
import com.selrara.fiinote.editor.AttachmentPicker;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.AlarmEntry;
import com.selrara.fiinote.storage.AlarmStore;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.widgets.DateUtil;
import com.selrara.fiinote.widgets.ViewUtils;

import java.io.File;
import java.util.Calendar;

/**
 * The page alarm panel (alarm_set): time, date, repeat days, sound and vibrate of one alarm; OK
 * stores it in AlarmStore and schedules it. Picked files come back through handleResult.
 */
public final class LeftMenuState {
	static LeftMenuState current;
	final Activity activity;
	final View view;
	final AlarmEntry alarmInfo;
	final boolean active;
	TextView countdownText;
	View confirmButton;
	View optionBox;
	DatePickerDialog datePickerDialog;
	private final TimePicker timePicker;
	private final TextView dateButton, repeatButton, soundButton;

	public LeftMenuState(Activity activity, View view, AlarmEntry entry, boolean active) {
		this.activity = activity;
		this.view = view;
		this.alarmInfo = entry;
		this.active = active;
		current = this;
		countdownText = (TextView) view.findViewById(R.id.alarm_countdown);
		confirmButton = view.findViewById(R.id.alarm_ok);
		optionBox = view.findViewById(R.id.alarm_vibrate);
		timePicker = (TimePicker) view.findViewById(R.id.alarm_time);
		dateButton = (TextView) view.findViewById(R.id.alarm_date);
		repeatButton = (TextView) view.findViewById(R.id.alarm_repeat);
		soundButton = (TextView) view.findViewById(R.id.alarm_sound);
		timePicker.setIs24HourView(DateFormat.is24HourFormat(activity));
		timePicker.setCurrentHour(entry.hour);
		timePicker.setCurrentMinute(entry.minute);
		timePicker.setOnTimeChangedListener(new AlarmTimeChangedListener(this));
		optionBox.setSelected(entry.vibrate);
		optionBox.setOnClickListener(new SettingsToggleListener(this));
		dateButton.setOnClickListener(new CalendarDateClickListener(this, activity));
		repeatButton.setOnClickListener(new RepeatDialogClickListener(this, activity));
		soundButton.setOnClickListener(new AlarmSoundClickListener(this));
		confirmButton.setOnClickListener(new LeftMenuClickListener(this));
		confirmButton.setEnabled(active || nextTime() > System.currentTimeMillis());
		refresh();
	}

	// when the alarm rings next with the chosen time and date, in ms
	long nextTime() {
		Calendar c = Calendar.getInstance();
		if (alarmInfo.year != -1 && alarmInfo.month != -1 && alarmInfo.day != -1)
			c.set(alarmInfo.year, alarmInfo.month, alarmInfo.day);
		c.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
		c.set(Calendar.MINUTE, timePicker.getCurrentMinute());
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		long t = c.getTimeInMillis();
		if (alarmInfo.weekDays != 0 && t <= System.currentTimeMillis())
			t += 86400000L;
		return t;
	}

	/** Shows how long until the alarm, e.g. "in 2 h 5 min". */
	final void showCountdown(long ms) {
		long min = (ms + 59999) / 60000;
		long h = min / 60;
		min %= 60;
		String s = h > 0 ? activity.getString(R.string.alarm_in_hours, (int) h, (int) min) : activity.getString(R.string.alarm_in_minutes, (int) min);
		countdownText.setText(s);
	}

	/** Shows the date, repeat days and sound of the alarm as they are now. */
	final void refresh() {
		if (alarmInfo.year != -1 && alarmInfo.month != -1 && alarmInfo.day != -1) {
			Calendar c = Calendar.getInstance();
			c.set(alarmInfo.year, alarmInfo.month, alarmInfo.day);
			dateButton.setText(DateFormat.getDateFormat(activity).format(c.getTime()));
		} else {
			dateButton.setText(R.string.alarm_date);
		}
		StringBuilder days = new StringBuilder();
		for (int i = 0; i < 7; i++)
			if ((alarmInfo.weekDays & (1 << i)) != 0)
				days.append(days.length() > 0 ? " " : "").append(AppSettings.weekdayNames[i]);
		if ((alarmInfo.weekDays & (1 << 7)) != 0)
			days.append(days.length() > 0 ? " " : "").append(activity.getString(R.string.monthly));
		if ((alarmInfo.weekDays & (1 << 8)) != 0)
			days.append(days.length() > 0 ? " " : "").append(activity.getString(R.string.yearly));
		repeatButton.setText(days.length() > 0 ? days.toString() : activity.getString(R.string.no_repeat));
		soundButton.setText(alarmInfo.sound == null || alarmInfo.sound.length() == 0 ? activity.getString(R.string.default_sound) : new File(alarmInfo.sound).getName());
		long t = nextTime() - System.currentTimeMillis();
		if (t > 0)
			showCountdown(t);
	}

	/** OK: keeps the alarm and schedules every alarm again, then closes the panel. */
	static void handleClick(LeftMenuState state) {
		AlarmEntry e = state.alarmInfo;
		e.hour = state.timePicker.getCurrentHour();
		e.minute = state.timePicker.getCurrentMinute();
		if (e.weekDays == 0 && (e.year == -1 || e.month == -1 || e.day == -1 || (e.file != null || DateUtil.isToday(e.year, e.month, e.day)) && state.nextTime() <= System.currentTimeMillis())) {
			// no date, a page's alarm whose date is gone by (it rang already), or a time gone by today: the next time the clock shows, as the countdown says
			e.year = -1;
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(state.nextTime());
			if (c.getTimeInMillis() <= System.currentTimeMillis())
				c.add(Calendar.DATE, 1);
			e.year = c.get(Calendar.YEAR);
			e.month = c.get(Calendar.MONTH);
			e.day = c.get(Calendar.DATE);
		}
		AlarmStore store = AlarmStore.getInstance();
		store.save(state.activity, e);
		store.scheduleAll(state.activity, null, true, false);
		// the editor looks the open page's alarm up again (message 9) and shows its clock
		if (state.activity instanceof FiiNote)
			((FiiNote) state.activity).uiHandler2.sendEmptyMessage(9);
		// the browser reads its list again, so a reminder row shows the time set
		else if (state.activity instanceof BrowserActivity)
			((BrowserActivity) state.activity).refreshList(true, true);
		closePanel(state.activity);
		current = null;
	}

	private static void closePanel(Activity activity) {
		if (activity instanceof FiiNote)
			((FiiNote) activity).pageScrollFrame.closeMenu(true);
		else if (activity instanceof BrowserActivity)
			((BrowserActivity) activity).pageScrollFrame.closeMenu(true);
		else if (activity instanceof CalendarActivity)
			((CalendarActivity) activity).pageScrollFrame.closeMenu(true);
	}

	/**
	 * A file picked from the side menu: 16 the sound of the open alarm panel, 17 the page's
	 * background picture, 18 the page's font.
	 */
	public static void handleResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK || data == null)
			return;
		String path = data.getStringExtra("RESULT_PATH");
		if (path == null)
			path = ViewUtils.resolvePath(activity, data.getData());
		if (path == null)
			return;
		if (requestCode == 16 && current != null) {
			current.alarmInfo.sound = path;
			current.refresh();
		} else if (requestCode == 17 && activity instanceof FiiNote) {
			BgImageClickListener.setPicture((FiiNote) activity, new File(path));
		} else if (requestCode == 18 && activity instanceof FiiNote) {
			FontClickListener.setFont((FiiNote) activity, new File(path));
		}
	}

	final void pickSound() {
		AttachmentPicker.pickFiles(activity, 16, "*.mp3;*.wav;*.ogg;*.m4a;*.amr", true, null, null);
	}
}
