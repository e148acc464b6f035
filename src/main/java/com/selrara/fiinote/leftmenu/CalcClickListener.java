/*
 * Closes the host activity's slide-out menu and then requests an icon shortcut using the calc
 * label and logo.
 */
package com.selrara.fiinote.leftmenu;

import android.app.Activity;
import android.view.View;

import com.selrara.fiinote.R;
import com.selrara.fiinote.browser.BrowserActivity;
import com.selrara.fiinote.calendar.CalendarActivity;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.shortcut.ShortcutHelper;

final class CalcClickListener implements View.OnClickListener
{
	final WidgetToggleMenu owner;
	final Activity activity;

	CalcClickListener( WidgetToggleMenu wtm , Activity a)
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
		// The "8" string is passed through to ShortcutHelper unchanged, together with the
		// localized label and drawable.
		ShortcutHelper.addIconShortcut(activity, "8", activity.getString(R.string.calc), R.drawable.logocalc);
	}
}
