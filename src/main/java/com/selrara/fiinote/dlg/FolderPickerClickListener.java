/*
 * Opens a dropdown under NameInputDialog's title button offering two roots, notes and archive,
 * with the current path preselected. The chosen item is applied by FolderPopupCallback, which
 * receives this listener and reads its fields.
 */
package com.selrara.fiinote.dlg;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.selrara.fiinote.R;
import com.selrara.fiinote.commonviews.DropdownMenu;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.layout.SelectableArrayAdapter;

final class FolderPickerClickListener implements View.OnClickListener {
	final NameInputDialog owner;
	final Context ctx;
	final Button tBtn;
	final boolean fMakeDir;
	final EditText edittext;
	final String x;

	FolderPickerClickListener(NameInputDialog owner, Context ctx, Button tBtn, boolean fMakeDir, EditText edittext, String x) {
		this.owner=owner;
		this.ctx=ctx;
		this.tBtn=tBtn;
		this.fMakeDir=fMakeDir;
		this.edittext=edittext;
		this.x=x;
	}
	
	@Override
	public final void onClick(View v) {
		// The menu is at least 130 density-scaled pixels wide, widened to the button width when
		// that is larger.
		int w = (int)(130* AppSettings.density);

		int iNotes = 0;
		int iArchive = 1;

		String[] menuItems = new String[2];
		menuItems[iNotes] = NoteStorage.displayName(ctx, "##notes/");
		menuItems[iArchive] = NoteStorage.displayName(ctx, "##archive/");

		// Any path other than "##notes/" preselects the archive entry.
		int defaultIndex=0;
		if ("##notes/".equals(owner.path)) {
			defaultIndex=iNotes;
		} else {
			defaultIndex=iArchive;
		}

		FolderPopupCallback clickListener=new FolderPopupCallback(this);

		if (w < tBtn.getWidth()) w = tBtn.getWidth();
		SelectableArrayAdapter<String> adp = new SelectableArrayAdapter<String>(ctx, R.layout.popup_menu_list_item, R.id.list_item_tv, menuItems);
		DropdownMenu actMenu = new DropdownMenu(ctx, adp, defaultIndex, w);
		actMenu.listener = clickListener;
		int paddingL = 0;
		// A negative x offset centers the wider menu under the button. Example: w 300 and a
		// 200-pixel button give paddingL -50. A button of width 0 keeps an offset of 0.
		if (tBtn.getWidth() > 0) paddingL = (-w+tBtn.getWidth())/2;
		// Raises the menu by 10 density-scaled pixels.
		actMenu.popupWindow.showAsDropDown(tBtn, paddingL, (int)(-10*AppSettings.density));
	}
}
