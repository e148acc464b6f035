/*
 * Maps a dropdown row index to a folder choice for the activity. Rows 0 to n-1 pass the listed
 * paths to selectTargetFolder, row n passes the notes root and row n+1 the archive root. Any other
 * index does nothing, yet every click still returns true.
 */
package com.selrara.fiinote.browser;

import com.selrara.fiinote.commonviews.DropdownListener;

final class ArchiveFolderChoiceListener implements DropdownListener
{
	final String[] names;
	final BrowserActivity activity;
	
	ArchiveFolderChoiceListener(BrowserActivity activity, String[] names)
	{
		this.activity= activity;
		this.names= names;
	}

	@Override
	public boolean onItemClick(int index)
	{
		int c= 0;
		if(names != null && names.length > 0)
			for(String path: names) 
			{
				if(index == c++) 
				{
					activity.selectTargetFolder(path);
					return true;
				}
			}
		// After the loop c equals the number of names, so with three names index 3 picks the notes
		// root and index 4 the archive root.
		if(index == c++) 
		{
			activity.selectTargetFolder("##notes/");
		}
		else if(index == c++) 
		{
			activity.selectTargetFolder("##archive/");
		}
		return true;
	}

	@Override
	public void onDismiss()
	{}
}
