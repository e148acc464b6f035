/*
 * Toggles the first-strong text direction setting and reapplies direction to the open note. Below
 * Android 4.0 it only shows a prompt. With a FiiNote and an open note, it resets the editor cache,
 * reapplies the note's direction to the editor and to any table edit box, and lays out again any
 * text that doesn't scroll horizontally.
 */
package com.selrara.fiinote.leftmenu;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.editor.FiiNote;

final class RtlToggleClickListener implements View.OnClickListener {
	final SettingsPanel panel;
	final Activity activity;
	RtlToggleClickListener(SettingsPanel s,Activity a){panel=s;activity=a;}
	public final void onClick(final View v) {
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			// The prompt's %d placeholder is filled with the required Android version.
			Toast.makeText(activity,activity.getString(R.string.prompt_need_android).replace("%d","4.0"),Toast.LENGTH_LONG).show();
			return;
		}
		// The icon's selected state is the source of truth: it is flipped first, then saved as the
		// setting.
		panel.firstStrongIcon.setSelected(!panel.firstStrongIcon.isSelected());
		AppSettings.setFirstStrong(panel.firstStrongIcon.isSelected());
		if(activity instanceof FiiNote&&AppSettings.currentNote!=null){
			((FiiNote)activity).editor.cache.setState(0);
			// flip the cached flag so that setRTL applies the direction again
			((FiiNote)activity).editor.rtl=!AppSettings.currentNote.rightToLeft;
			((FiiNote)activity).editor.setRTL(AppSettings.currentNote.rightToLeft);
			if(((FiiNote)activity).editor.tableEditor!=null){
				((FiiNote)activity).editor.tableEditor.editBox.rtl=!AppSettings.currentNote.rightToLeft;
				((FiiNote)activity).editor.tableEditor.editBox.setRTL(AppSettings.currentNote.rightToLeft);
			}
			if(!AppSettings.currentNote.scrollsHorizontally()){
				// toggling forces the text to be laid out again
				((FiiNote)activity).editor.setHorizontallyScrolling(true);
				((FiiNote)activity).editor.setHorizontallyScrolling(false);
			}
		}
	}
}
