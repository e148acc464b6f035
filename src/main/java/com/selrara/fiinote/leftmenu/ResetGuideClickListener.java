/*
 * Resets the stored guide flags when clicked. In a FiiNote whose currentMode is not -1, it
 * refreshes the page frame and reopens the guide note. Otherwise it shows a toast and disables the
 * row, so the reset can't be repeated from it.
 */
package com.selrara.fiinote.leftmenu;

import android.view.View;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.StoragePaths;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.widgets.ViewUtils;

final class ResetGuideClickListener implements View.OnClickListener {
	final SettingsRowBinder row;
	ResetGuideClickListener(SettingsRowBinder s){row=s;}
	public final void onClick(View v) {
		AppSettings.resetFlags();
		if(row.activity instanceof FiiNote&&((FiiNote)row.activity).currentMode!=-1){
			((FiiNote)row.activity).pageScrollFrame.refresh(true);
			((FiiNote)row.activity).handleKey(0,true);
			((FiiNote)row.activity).openFileAsync(StoragePaths.getGuideNote(true), false);
			((FiiNote)row.activity).editor.invalidate();
		}else{
			Toast.makeText(row.activity,R.string.guide_reset,Toast.LENGTH_LONG).show();
			ViewUtils.setEnabled(v,false);
		}
	}
}
