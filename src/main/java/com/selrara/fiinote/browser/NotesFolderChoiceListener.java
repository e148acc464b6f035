/*
 * Maps a dropdown row to an action on the activity. Rows 0 to n-1 pass the listed paths to
 * selectFolder, row n passes the notes root, row n+1 the archive root, and row n+2 calls
 * deleteSelected. With two names, index 4 deletes.
 */
package com.selrara.fiinote.browser;

import com.selrara.fiinote.commonviews.DropdownListener;

final class NotesFolderChoiceListener implements DropdownListener 
{
	final String[] names;
	
	final BrowserActivity activity;
	NotesFolderChoiceListener(BrowserActivity activity, String[] names) 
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
					activity.selectFolder(path);
					return true;
				}
			}
		if(index == c++) 
		{
			activity.selectFolder("##notes/");
		}
		else if(index == c++) 
		{
			activity.selectFolder("##archive/");
		}
		else if(index == c++) 
		{
			activity.deleteSelected();
		}
		return true;
	}

	@Override
	public void onDismiss()
	{}
}
