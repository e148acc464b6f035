/*
 * Handles the rename dialog for one page. onInit fills the edit field from the page's stored
 * title, and onConfirm saves the trimmed new title through the page's NoteItem. The entry is
 * looked up by path: in the store of the current key when pageType is -1, and through
 * NoteStorage.findPage otherwise. Both methods return quietly when no entry is found.
 */
package com.selrara.fiinote.browser;

import android.view.View;
import android.widget.EditText;

import com.selrara.fiinote.R;
import com.selrara.fiinote.dlg.InputDialogListener;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.NoteEntry;

import java.io.File;

final class EditValueListener implements InputDialogListener
{
	final String path;
	final BrowserActivity activity;

	EditValueListener(BrowserActivity activity, String path) 
	{
		this.activity= activity;
		this.path= path;
	}
	
	@Override
	public void onConfirm(View view)
	{
		NoteEntry entry;
		if(activity.pageType == -1)
			entry= NoteStorage.storeFor(activity.currentKey).find(path);
		else
			entry= NoteStorage.findPage(path, null, false);
		if(entry == null)
			return;
		String newValue= ((EditText)view.findViewById(R.id.editValue)).getText().toString().trim();
		// Blank input becomes null, which clears the title.
		if(newValue.length() == 0)
			newValue= null;
		boolean changed= false;
		
		// The reference check covers the case where both are null; otherwise equals decides, so
		// retyping the same title saves nothing.
		if(newValue != entry.title && (newValue == null || !newValue.equals(entry.title))) 
		{
			NoteItem item;
			// If the page file exists, it is loaded so the save keeps its content, and a failed
			// load stops the rename. Without a file, a new item with only folder and id is saved.
			if(new File(NoteItem.filePath(entry.folder, entry.id)).exists()) 
			{
				item= NoteItem.load(entry, -1, false, false);
				if(item == null)
					return;
			}
			else
				item= new NoteItem(entry.folder, entry.id, null, null);
			item.title= newValue;
			item.titleSet= item.title != null;
			item.changed= true;
			// A failed save leaves both the list and the open page unchanged.
			if(!item.save(activity, false, true, true))
				return;
			// the page open in the editor takes the title too, so the editor's next save keeps it
			if(AppSettings.currentNote != null && entry.id.equals(AppSettings.currentNote.id))
			{
				AppSettings.currentNote.title= item.title;
				AppSettings.currentNote.titleSet= item.titleSet;
			}
			changed= true;
		}
		// Only redraws the visible rows; the list's data is not reloaded.
		if(changed)
			activity.pageList.invalidateViews();
	}

	@Override
	public void onInit(View view)
	{
		NoteEntry entry;
		if(activity.pageType == -1)
			entry= NoteStorage.storeFor(activity.currentKey).find(path);
		else
			entry= NoteStorage.findPage(path, null, false);
		if(entry != null) 
		{
			EditText et= (EditText)view.findViewById(R.id.editValue);
			// When getTitle(false) is null, the field stays empty and shows getTitle(true) as a
			// hint. Otherwise the title is filled in and fully selected, so typing replaces it.
			String s= entry.getTitle(false);
			if(s == null)
				et.setHint(entry.getTitle(true));
			else 
			{
				et.setText(s);
				et.setSelection(0, s.length());
			}
		}
	}

	@Override
	public void onCancel(View view)
	{}

	@Override
	public void onNeutral(View view)
	{}
}
