/*
 * Closes the host activity's slide-out menu and then calls ShortcutHelper.addCalendarShortcut.
 */
package com.selrara.fiinote.leftmenu;

import android.app.Activity;
import android.view.View;

import com.selrara.fiinote.browser.BrowserActivity;
import com.selrara.fiinote.calendar.CalendarActivity;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.shortcut.ShortcutHelper;

final class CalendarClickListener implements View.OnClickListener
{
	final WidgetToggleMenu owner;
	final Activity activity;

	CalendarClickListener( WidgetToggleMenu wtm , Activity a)
	{
		owner = wtm;
		activity = a;
	}

	@Override
	public final void onClick( View view )
	{
		// Only these three activity types are checked; any other activity skips the close but
		// still gets the shortcut call.
		if( activity instanceof FiiNote )
			((FiiNote)activity).pageScrollFrame.closeMenu(true);
		else if( activity instanceof BrowserActivity )
			((BrowserActivity)activity).pageScrollFrame.closeMenu(true);	
		else if( activity instanceof CalendarActivity )
			((CalendarActivity)activity).pageScrollFrame.closeMenu(true);	
		ShortcutHelper.addCalendarShortcut(activity);
	}
}
