/*
 * Binds the three rows of the set_settings23 group by index: row 0 resets the guide, row 1 opens
 * the changelog, and any other index sends the crash log.
 */
package com.selrara.fiinote.leftmenu;

import android.app.Activity;
import android.view.ViewGroup;

import com.selrara.fiinote.commonviews.MenuItemRenderer;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.widgets.ViewUtils;

final class SettingsRowBinder extends MenuItemRenderer{
	final SettingsPanel panel;
	final Activity activity;
	SettingsRowBinder(SettingsPanel s,Activity a){panel=s;activity=a;}
	public final void bindView(RectangleTextView v,int index,ViewGroup.LayoutParams params){
		if(index==0){
			AppSettings load=AppSettings.load(activity);
			// Guide reset is enabled while handwriteMode is non-zero or any help was closed.
			ViewUtils.setEnabled(v,load.handwriteMode!=0||!load.helpTextbox||!load.helpNotebook||!load.helpNotify||!load.helpDpi||!load.helpStorage);
			v.setOnClickListener(new ResetGuideClickListener(this));
		}else if(index==1){
			// Enabled when the version is known and lastChangelogVersion doesn't exceed it;
			// versionCode 120 with a stored 120 enables the row, a stored 121 disables it.
			ViewUtils.setEnabled(v,AppSettings.versionCode!=0&&AppSettings.load(activity).lastChangelogVersion<=AppSettings.versionCode);
			v.setOnClickListener(new ChangelogClickListener(this));
		}else{
			v.setOnClickListener(new CrashLogClickListener(this));
		}
	}
}
