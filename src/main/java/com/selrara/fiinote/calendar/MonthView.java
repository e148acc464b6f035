package com.selrara.fiinote.calendar;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.widgets.DateUtil;

/**
 * The month grid: a row per week, Sunday first. Days with an alarm or a sheet get a dot, today is
 * framed, the selected day filled. A tap selects a day; a long press opens the day menu.
 */
public final class MonthView extends View {
	final PageController controller;
	public final DayActions editor;
	public int year, month, selectedDay;
	boolean[] marks = new boolean[31];
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	MonthView(CalendarActivity activity, PageController controller) {
		super(activity);
		this.controller = controller;
		this.editor = new DayActions(activity, this);
		setLongClickable(true);
		activity.registerForContextMenu(this);
	}

	private int firstColumn() {
		return DateUtil.dayOfWeek(year, month + 1, 1);
	}

	/** The day under x/y, or 0 outside the days of the month. */
	final int dayAt(float x, float y) {
		int cw = getWidth() / 7, ch = getHeight() / 6;
		if (cw == 0 || ch == 0)
			return 0;
		int col = Math.min((int) (x / cw), 6), row = (int) (y / ch);
		int day = row * 7 + col - firstColumn() + 1;
		return day >= 1 && day <= com.selrara.fiinote.calendar.model.CalendarModel.daysInMonth(year, month) ? day : 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			int day = dayAt(event.getX(), event.getY());
			if (day > 0 && day != selectedDay)
				controller.select(day);
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		drawMonth(canvas, year, month, selectedDay, marks);
	}

	/** Draws the grid of any month; PageController also uses it for the neighbour snapshots. */
	final void drawMonth(Canvas canvas, int year, int month, int selectedDay, boolean[] marks) {
		int cw = getWidth() / 7, ch = getHeight() / 6;
		float density = AppSettings.density > 0 ? AppSettings.density : 1;
		int days = com.selrara.fiinote.calendar.model.CalendarModel.daysInMonth(year, month);
		int first = DateUtil.dayOfWeek(year, month + 1, 1);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(Math.min(cw, ch) * 0.4f);
		for (int d = 1; d <= days; d++) {
			int cell = first + d - 1;
			int x = (cell % 7) * cw, y = (cell / 7) * ch;
			if (d == selectedDay) {
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(0xFF33B3E2);
				canvas.drawRect(x + density, y + density, x + cw - density, y + ch - density, paint);
			} else if (DateUtil.isToday(year, month, d)) {
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(2 * density);
				paint.setColor(0xFF33B3E2);
				canvas.drawRect(x + 2 * density, y + 2 * density, x + cw - 2 * density, y + ch - 2 * density, paint);
			}
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(d == selectedDay ? 0xFFFFFFFF : cell % 7 == 0 ? 0xFFD04040 : 0xFF353535);
			canvas.drawText(String.valueOf(d), x + cw / 2f, y + ch / 2f + paint.getTextSize() / 3, paint);
			if (marks[d - 1]) {
				paint.setColor(d == selectedDay ? 0xFFFFFFFF : 0xFFFF8000);
				canvas.drawCircle(x + cw / 2f, y + ch - 6 * density, 3 * density, paint);
			}
		}
	}
}
