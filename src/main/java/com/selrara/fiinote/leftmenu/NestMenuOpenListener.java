/*
 * Acts as a scroll interceptor. It finds the activity behind the view and, for the editor, browser
 * or calendar, shows the nest menu layout in its page scroll frame. It then rebuilds the
 * quick-launch strip and reports the event as handled.
 */
package com.selrara.fiinote.leftmenu;

import android.app.Activity;
import android.view.View;

import com.selrara.fiinote.R;
import com.selrara.fiinote.browser.BrowserActivity;
import com.selrara.fiinote.calendar.CalendarActivity;
import com.selrara.fiinote.commonviews.ScrollInterceptor;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.widgets.ViewUtils;

/**
 * Back from a panel opened by the quick-launch strip: the side menu with the strip comes back.
 */
final class NestMenuOpenListener implements ScrollInterceptor {
	@Override
	public final boolean intercept(View view, boolean flinging) {
		// findActivity resolves the view's context to its activity. Any activity other than the
		// three handled below returns false and leaves the event unhandled.
		Activity activity = (Activity) ViewUtils.findActivity(view.getContext());
		if (activity instanceof FiiNote) {
			((FiiNote) activity).pageScrollFrame.showLayout(R.layout.nest_menu_layout, false, true, null, false);
		} else if (activity instanceof BrowserActivity) {
			((BrowserActivity) activity).pageScrollFrame.showLayout(R.layout.nest_menu_layout, false, true, null, false);
		} else if (activity instanceof CalendarActivity) {
			((CalendarActivity) activity).pageScrollFrame.showLayout(R.layout.nest_menu_layout, false, true, null, false);
		} else {
			return false;
		}
		// The strip is built after showLayout, so it binds to the views of the layout just shown.
		new QuickLaunchPanel(activity);
		return true;
	}
}
