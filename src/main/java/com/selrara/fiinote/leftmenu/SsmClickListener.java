/*
 * Closes the host activity's slide-out menu and then requests an icon shortcut using the ssm label
 * and logo.
 */
package com.selrara.fiinote.leftmenu;

import android.app.Activity;
import android.view.View;

import com.selrara.fiinote.R;
import com.selrara.fiinote.browser.BrowserActivity;
import com.selrara.fiinote.calendar.CalendarActivity;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.shortcut.ShortcutHelper;

final class SsmClickListener implements View.OnClickListener
{
	final WidgetToggleMenu owner;
	final Activity activity;

	SsmClickListener( WidgetToggleMenu wtm , Activity a)
	{
		owner = wtm;
		activity = a;
	}

	@Override
	public final void onClick( View view )
	{
		// Only these three activity types are checked; any other activity skips the close and goes
		// straight to the shortcut.
		if( activity instanceof FiiNote )
			((FiiNote)activity).pageScrollFrame.closeMenu(true);
		else if( activity instanceof BrowserActivity )
			((BrowserActivity)activity).pageScrollFrame.closeMenu(true);	
		else if( activity instanceof CalendarActivity )
			((CalendarActivity)activity).pageScrollFrame.closeMenu(true);	
		// The "31" string is passed through unchanged; WidgetToggleMenu hides this button on
		// devices without ssm support.
		ShortcutHelper.addIconShortcut(activity, "31", activity.getString(R.string.fl_ssm), R.drawable.logo_ssm);
	}
}
