package com.selrara.fiinote.calendar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.selrara.fiinote.commonviews.ScrollFrameLayout;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.widgets.DateUtil;

/**
 * The calendar's frame: the month page, with the side menu and its panels to the left.
 */
public class CalendarPageView extends ScrollFrameLayout {
	final CalendarActivity activity;

	public CalendarPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		activity = (CalendarActivity) context;
	}

	/** While a neighbour month is previewed (AppSettings.dragPreview), its snapshot is drawn instead. */
	@Override
	public void draw(Canvas canvas) {
		Bitmap preview = AppSettings.dragPreview;
		if (preview != null) {
			canvas.drawBitmap(preview, getScrollX(), 0, null);
			return;
		}
		super.draw(canvas);
	}

	@Override
	protected boolean goToNextPage() {
		activity.goNext();
		return true;
	}

	@Override
	protected boolean goToPreviousPage() {
		activity.goPrevious();
		return true;
	}

	/** A panel closed (a task set or changed): the month's marks and the day's alarms are read again. */
	@Override
	protected void performScrollAction() {
		MonthView m = activity.pageController.monthView;
		activity.pageController.show(DateUtil.toDayNumber(m.year, m.month + 1, m.selectedDay), false);
	}
}
