package com.selrara.fiinote.browser;

final class DelayedPathRunnable implements Runnable
{
	final BrowserActivity activity;
	final String path;
	
	DelayedPathRunnable(BrowserActivity activity)
	{
		this.activity= activity;
		// path is always null here, so run always refreshes with null.
		this.path= null;
	}
	
	@Override
	public void run()
	{
		activity.refreshPageList(path);
		// the list a left swipe slid away shows again
		activity.pageScrollFrame.closeMenu(false);
	}
}
