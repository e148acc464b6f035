/*
 * Click handler on the download-themes text that shows the market dialog with the template search
 * prompt for its activity.
 */
package com.selrara.fiinote.leftmenu;

import android.app.Activity;
import android.view.View;

import com.selrara.fiinote.R;
import com.selrara.fiinote.dlg.DialogHelper;

final class TemplateSearchClickListener implements View.OnClickListener {
	final SettingsPanel panel;
	final Activity activity;
	TemplateSearchClickListener(SettingsPanel s,Activity a){panel=s;activity=a;}
	public final void onClick(final View v) {
		DialogHelper.showMarketDialog(activity,R.string.prompt_search_templates);
	}
}
