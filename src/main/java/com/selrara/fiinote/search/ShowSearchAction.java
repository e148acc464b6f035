package com.selrara.fiinote.search;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.selrara.fiinote.browser.BrowserActivity;
import com.selrara.fiinote.browser.HomeActivity;

import java.net.URLEncoder;

/**
 * Lists the results of a search code (see SearchHelper.parseCode) in the browser; with setParam
 * the browser also shows the words in its search field.
 */
final class ShowSearchAction implements Runnable {
	final Activity activity;
	final boolean setParam;
	final String param;

	ShowSearchAction(Activity activity, boolean setParam, String param) {
		this.activity = activity;
		this.setParam = setParam;
		this.param = param;
	}

	@Override
	public final void run() {
		String code = "n" + param;
		try {
			code = URLEncoder.encode(code, "UTF-8");
		} catch (Exception e) {
		}
		Intent intent = new Intent(activity, BrowserActivity.class);
		intent.setData(Uri.parse("fiinote_find://" + code));
		intent.putExtra("SHOW_SEARCH", setParam);
		activity.startActivity(intent);
		if (!(activity instanceof HomeActivity) && !(activity instanceof BrowserActivity))
			activity.finish();
	}
}
