/*
 * Click handler for the set_rtl row that opens the skin menu for its activity, passing the panel's
 * shared touch listener.
 */
package com.selrara.fiinote.leftmenu;

import android.app.Activity;
import android.view.View;

final class SettingsRowClickListener implements View.OnClickListener {
	final SettingsPanel panel;
	final Activity activity;
	SettingsRowClickListener(SettingsPanel s,Activity a){panel=s;activity=a;}
	public final void onClick(final View v) {
		QuickLaunchPanel.openSkinMenu(activity,SettingsPanel.touchListener);
	}
}
