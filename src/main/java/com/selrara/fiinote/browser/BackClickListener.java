/*
 * Click handler that passes any click on its view to the browser activity's onBackPressed.
 */
package com.selrara.fiinote.browser;

import android.view.View;

final class BackClickListener implements View.OnClickListener
{
	final BrowserActivity activity;
	
	BackClickListener(BrowserActivity activity)
	{
		this.activity= activity;
	}
	
	@Override
	public void onClick(View view)
	{
		activity.onBackPressed();
	}
}
