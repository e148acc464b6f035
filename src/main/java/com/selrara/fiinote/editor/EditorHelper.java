package com.selrara.fiinote.editor;

import android.app.Activity;

import com.selrara.fiinote.browser.BrowserActivity;
import com.selrara.fiinote.calendar.CalendarActivity;
import com.selrara.fiinote.commonviews.LockScreenController;

/**
 * Password prompt of the secret book on whichever screen is open.
 */
public final class EditorHelper {

	/**
	 * With create a new password is set (typed twice); otherwise the current one is asked for.
	 */
	public static void promptPassword(Activity activity, boolean create) {
		LockScreenController lock = null;
		if (activity instanceof FiiNote)
			lock = ((FiiNote) activity).actionHelper;
		else if (activity instanceof BrowserActivity)
			lock = ((BrowserActivity) activity).lockScreen;
		else if (activity instanceof CalendarActivity)
			lock = ((CalendarActivity) activity).lockScreen;
		if (lock == null)
			return;
		if (create)
			lock.start("##secret/", null);
		else
			lock.startConfirm("##secret/", null);
	}
}
