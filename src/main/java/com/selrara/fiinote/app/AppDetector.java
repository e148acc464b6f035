package com.selrara.fiinote.app;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.inputmethodservice.InputMethodService;
import android.view.inputmethod.EditorInfo;

/**
 * Finds the app the keyboard is typing into: the input field's package, else the app last brought to
 * the front (with usage access). fallbackPackage keeps the last one found.
 */
public final class AppDetector {
	public static String fallbackPackage;

	private AppDetector() {
	}

	public static String detect(Context context) {
		String found = null;
		if (context instanceof InputMethodService) {
			EditorInfo ei = ((InputMethodService) context).getCurrentInputEditorInfo();
			if (ei != null)
				found = ei.packageName;
		}
		if (found == null)
			found = lastForeground(context);
		if (found != null && !found.equals(context.getPackageName()))
			fallbackPackage = found;
		return found;
	}

	private static String lastForeground(Context context) {
		UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
		if (usm == null)
			return null;
		long now = System.currentTimeMillis();
		UsageEvents events;
		try {
			events = usm.queryEvents(now - 60000L, now);
		} catch (SecurityException e) {
			return null;
		}
		String last = null;
		UsageEvents.Event e = new UsageEvents.Event();
		while (events != null && events.hasNextEvent()) {
			events.getNextEvent(e);
			if (e.getEventType() == UsageEvents.Event.ACTIVITY_RESUMED)
				last = e.getPackageName();
		}
		return last;
	}
}
