/*
 * Click handler that opens the activity's page editor on every click, whatever view was tapped.
 */
package com.selrara.fiinote.browser;

import android.view.View;

final class ShowMenuClickListener implements View.OnClickListener
{
	final BrowserActivity activity;
	ShowMenuClickListener(BrowserActivity activity)
	{
		this.activity= activity;
	}
	
	@Override
	public void onClick(View v)
	{
		activity.openPageEditor();
	}
}
