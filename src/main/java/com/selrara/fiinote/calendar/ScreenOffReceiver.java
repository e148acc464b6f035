/*
 * Broadcast receiver tied to one calendar activity; on a screen-off broadcast it saves the page
 * that activity's page controller holds, passing the activity to save.
 */
package com.selrara.fiinote.calendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps the day's sheet when the screen goes off.
 */
final class ScreenOffReceiver extends BroadcastReceiver {
	final CalendarActivity activity;

	ScreenOffReceiver(CalendarActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		// Nothing is saved for any other action, or when the controller or its page is null.
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()) && activity.pageController != null && activity.pageController.page != null)
			activity.pageController.page.save(activity);
	}
}
