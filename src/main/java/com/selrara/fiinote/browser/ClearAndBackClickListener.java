/*
 * Click handler that hides the soft keyboard from the activity's search field first and then runs
 * the activity's back-press handling.
 */
package com.selrara.fiinote.browser;

import android.view.View;

import com.selrara.fiinote.widgets.ViewUtils;

final class ClearAndBackClickListener implements View.OnClickListener
{
	final BrowserActivity activity;
	
	ClearAndBackClickListener(BrowserActivity activity)
	{
		this.activity= activity;
	}
	
	@Override
	public void onClick(View view)
	{
		ViewUtils.hideKeyboard(activity.searchEdit);
		activity.onBackPressed();
	}
}
