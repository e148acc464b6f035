/*
 * Click handler that calls the activity's openFolderByType on every click.
 */
package com.selrara.fiinote.browser;

import android.view.View;

final class RefreshClickListener implements View.OnClickListener
{
	final BrowserActivity activity;
	
	RefreshClickListener(BrowserActivity activity)
	{
		this.activity= activity;
	}
	
	@Override
	public void onClick(View view)
	{
		activity.openFolderByType();
	}
}
