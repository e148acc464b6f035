package com.selrara.fiinote.calendar;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selrara.fiinote.R;
import com.selrara.fiinote.calendar.model.CalendarModel;
import com.selrara.fiinote.storage.AlarmEntry;
import com.selrara.fiinote.storage.AlarmStore;
import com.selrara.fiinote.storage.CalendarDoc;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * Drives the calendar page: the month grid in calendar_month, its title, and the selected day's
 * alarms in the activity's container (a tap opens the page an alarm belongs to). page is the
 * selected day's sheet. Mode 0 shows the month, 1 the day.
 */
public final class PageController {
	final CalendarActivity activity;
	final CalendarPageView view;
	public final MonthView monthView;
	public CalendarDoc page;
	private int mode;
	private final TextView title;
	private final ListView dayList;
	AlarmEntry[] dayAlarms = new AlarmEntry[0];

	public PageController(CalendarActivity activity, CalendarPageView view) {
		this.activity = activity;
		this.view = view;
		activity.pageController = this;
		monthView = new MonthView(activity, this);
		((ViewGroup) activity.findViewById(R.id.calendar_month)).addView(monthView,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		title = (TextView) activity.findViewById(R.id.calendar_title);
		activity.findViewById(R.id.calendar_prev).setOnClickListener(new MonthButtonListener(activity, false));
		activity.findViewById(R.id.calendar_next).setOnClickListener(new MonthButtonListener(activity, true));
		dayList = new ListView(activity);
		dayList.setOnItemClickListener(new DayItemClickListener(this));
		activity.container.addView(dayList);
		if (CalendarActivity.landscape)
			((LinearLayout) activity.findViewById(R.id.calendar_body)).setOrientation(LinearLayout.HORIZONTAL);
	}

	/** Shows the month of dayNumber (see DateUtil.toDayNumber) with its day selected. */
	public final void show(int dayNumber, boolean animate) {
		monthView.year = dayNumber / 10000;
		monthView.month = dayNumber / 100 % 100 - 1;
		monthView.marks = activity.calendarModel.markedDays(monthView.year, monthView.month);
		String[] months = new DateFormatSymbols().getMonths();
		title.setText(months[monthView.month] + " " + monthView.year);
		view.resetScroll();
		monthView.selectedDay = 0;
		select(Math.min(dayNumber % 100, CalendarModel.daysInMonth(monthView.year, monthView.month)));
		updateSnapshots();
	}

	// the months before and after, drawn for the page-turn preview
	private void updateSnapshots() {
		BitmapCache cache = activity.cache;
		int w = monthView.getWidth(), h = monthView.getHeight();
		if (w == 0 || h == 0)
			return;
		int[] prev = previousDate(), next = nextDate();
		cache.front = snapshot(cache.front, w, h, prev[0], prev[1] - 1);
		cache.back = snapshot(cache.back, w, h, next[0], next[1] - 1);
	}

	private Bitmap snapshot(Bitmap old, int w, int h, int year, int month) {
		Bitmap b = old != null && !old.isRecycled() && old.getWidth() == w && old.getHeight() == h ? old : Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xFFF4F4F4);
		monthView.drawMonth(new Canvas(b), year, month, 0, activity.calendarModel.markedDays(year, month));
		return b;
	}

	/** Selects a day: its sheet is loaded (the previous one kept) and its alarms listed. */
	public final void select(int day) {
		if (page != null)
			page.save(activity);
		monthView.selectedDay = day;
		page = new CalendarDoc(CalendarModel.sheetName(monthView.year, monthView.month, day));
		page.loadFile(activity);
		AlarmEntry[] alarms = AlarmStore.getInstance().alarmsOnDate(monthView.year, monthView.month, day);
		dayAlarms = alarms == null ? new AlarmEntry[0] : alarms;
		String[] rows = new String[dayAlarms.length];
		for (int i = 0; i < rows.length; i++) {
			AlarmEntry a = dayAlarms[i];
			rows[i] = String.format("%02d:%02d  %s", a.hour, a.minute, a.title == null ? "" : a.title);
		}
		dayList.setAdapter(new ArrayAdapter<String>(activity, R.layout.popup_menu_list_item, R.id.list_item_tv, rows));
		monthView.invalidate();
	}

	public final void setMode(int mode) {
		this.mode = mode;
		dayList.setVisibility(View.VISIBLE);
		monthView.setVisibility(mode == 0 || CalendarActivity.landscape ? View.VISIBLE : View.GONE);
	}

	/** Back from the day view goes to the month; from the month there is nothing to go back to. */
	public final boolean handleBack() {
		if (mode != 0) {
			setMode(0);
			return true;
		}
		return false;
	}

	/** Month before the shown one, as {year, 1-based month, day}. */
	public final int[] previousDate() {
		return shifted(-1);
	}

	public final int[] nextDate() {
		return shifted(1);
	}

	private int[] shifted(int months) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(monthView.year, monthView.month, 1);
		c.add(Calendar.MONTH, months);
		int y = c.get(Calendar.YEAR), m = c.get(Calendar.MONTH);
		return new int[] { y, m + 1, Math.min(Math.max(monthView.selectedDay, 1), CalendarModel.daysInMonth(y, m)) };
	}

	public final Calendar getCalendar() {
		Calendar c = Calendar.getInstance();
		c.set(monthView.year, monthView.month, Math.max(monthView.selectedDay, 1));
		return c;
	}
}
