/*
 * Reacts to a pick in the paper size spinner by redrawing the editor when the host is a FiiNote,
 * then stores the chosen position as the paper index.
 */
package com.selrara.fiinote.leftmenu;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.editor.FiiNote;

final class PageSizeSelectedListener implements AdapterView.OnItemSelectedListener {
	final SettingsPanel panel;
	final Activity activity;
	PageSizeSelectedListener(SettingsPanel s,Activity a){panel=s;activity=a;}
	public final void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
		if(activity instanceof FiiNote){
			((FiiNote)activity).editor.invalidate();
		}
		// The position indexes the list that getPaperSizes builds.
		AppSettings.setPaperIndex(arg2);
	}
	public final void onNothingSelected(AdapterView<?> arg0) {
	}
}
