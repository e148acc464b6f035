/*
 * Posted task that refreshes the activity's category panel, passing true, when it runs.
 */
package com.selrara.fiinote.browser;

final class RefreshRunnable implements Runnable
{
	final BrowserActivity activity;
	
	RefreshRunnable(BrowserActivity activity)
	{
		this.activity= activity;
	}

	@Override
	public void run()
	{
		activity.categoryPanel.refresh(true);
	}
}
