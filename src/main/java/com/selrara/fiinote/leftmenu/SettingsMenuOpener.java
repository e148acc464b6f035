/*
 * Scroll interceptor that opens the nested settings layout in whichever of the three host activity
 * types owns the view, then binds a new SettingsPanel to it.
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

final class SettingsMenuOpener implements ScrollInterceptor {
	public final boolean intercept(View v,boolean z){
		final Activity a=(Activity)ViewUtils.findActivity(v.getContext());
		// For any other activity no layout is shown, yet the panel is still constructed.
		if(a instanceof FiiNote){
			((FiiNote)a).pageScrollFrame.showLayout(R.layout.nest_menu_set2_layout,false,true,SettingsMenu.pageSettingsAction,false);
		}else if(a instanceof BrowserActivity){
			((BrowserActivity)a).pageScrollFrame.showLayout(R.layout.nest_menu_set2_layout,false,true,SettingsMenu.pageSettingsAction,false);
		}else if(a instanceof CalendarActivity){
			((CalendarActivity)a).pageScrollFrame.showLayout(R.layout.nest_menu_set2_layout,false,true,SettingsMenu.pageSettingsAction,false);
		}
		// Binding follows showLayout because the panel finds its views in the layout opened there.
		// It always binds as not portrait.
		new SettingsPanel(a,false);
		// The result is false in every case.
		return false;
	}
}
