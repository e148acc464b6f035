/*
 * Opens the changelog page on the configured server when clicked. The query carries the version
 * code and a language-country pair.
 */
package com.selrara.fiinote.leftmenu;

import android.view.View;

import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.widgets.ViewUtils;

final class ChangelogClickListener implements View.OnClickListener {
	final SettingsRowBinder row;
	ChangelogClickListener(SettingsRowBinder s){row=s;}
	public final void onClick(View v) {
		String url="https://"+AppSettings.serverHost+"/changelog.jsp?v="+AppSettings.versionCode+"&lang="+AppSettings.languageCode+"-"+AppSettings.countryCode;
		ViewUtils.openUrl(row.activity, url, null);
	}
}
