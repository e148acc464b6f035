/*
 * Shows the quick-launch editor layout in the running activity's page frame, then builds a
 * LaunchPanel over the views just put on screen.
 */
package com.selrara.fiinote.leftmenu;

import android.app.Activity;
import android.view.View;

import com.selrara.fiinote.R;
import com.selrara.fiinote.browser.BrowserActivity;
import com.selrara.fiinote.calendar.CalendarActivity;
import com.selrara.fiinote.editor.FiiNote;

/**
 * The button at the end of the quick-launch strip opens its editor.
 */
final class LaunchSetClickListener implements View.OnClickListener {
	final QuickLaunchPanel panel;
	final Activity activity;

	LaunchSetClickListener(QuickLaunchPanel panel, Activity activity) {
		this.panel = panel;
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		// Each of the three activity types owns a pageScrollFrame, so the same call with the same
		// flags and defaultCallback is made through whichever one is running.
		if (activity instanceof FiiNote) {
			((FiiNote) activity).pageScrollFrame.showLayout(R.layout.nest_menu_launch_set_layout, false, true, QuickLaunchPanel.defaultCallback, false);
		} else if (activity instanceof BrowserActivity) {
			((BrowserActivity) activity).pageScrollFrame.showLayout(R.layout.nest_menu_launch_set_layout, false, true, QuickLaunchPanel.defaultCallback, false);
		} else if (activity instanceof CalendarActivity) {
			((CalendarActivity) activity).pageScrollFrame.showLayout(R.layout.nest_menu_launch_set_layout, false, true, QuickLaunchPanel.defaultCallback, false);
		} else {
			// For any other activity no layout is shown, so returning here skips LaunchPanel,
			// whose views would not be present.
			return;
		}
		// This must come after showLayout, because LaunchPanel looks up launch_current and
		// launch_choices in the activity.
		new LaunchPanel(activity);
	}
}
