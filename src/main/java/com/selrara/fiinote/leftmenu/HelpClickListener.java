/*
 * Click handler on the recovery description in the settings panel; it shows the storage recovery
 * help for the activity it was built with.
 */
package com.selrara.fiinote.leftmenu;

import android.app.Activity;
import android.view.View;

import com.selrara.fiinote.storage.NoteStorage;

final class HelpClickListener implements View.OnClickListener {
	final SettingsPanel panel;
	final Activity activity;
	HelpClickListener(SettingsPanel s,Activity a){panel=s;activity=a;}
	public final void onClick(View v){
		NoteStorage.showRecoverHelp(activity);
	}
}
