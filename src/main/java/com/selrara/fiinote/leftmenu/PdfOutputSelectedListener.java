/*
 * Applies the PDF output spinner choice. It redraws a FiiNote editor, maps the position to two
 * settings, and enables the page-break controls only for position 0.
 */
package com.selrara.fiinote.leftmenu;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import com.selrara.fiinote.R;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.widgets.ViewUtils;

final class PdfOutputSelectedListener implements AdapterView.OnItemSelectedListener {
	final SettingsPanel panel;
	final Activity activity;
	PdfOutputSelectedListener(SettingsPanel s,Activity a){panel=s;activity=a;}
	public final void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		if(activity instanceof FiiNote){
			((FiiNote)activity).editor.invalidate();
		}
		// Example: 0 gives refline off and reflow off; 1 gives refline on and reflow off; 2 turns
		// both on.
		AppSettings.setShowPdfRefline(arg2!=0);
		AppSettings.setTextReflow(arg2==2);
		ViewUtils.setEnabled(panel.pageBreaksIcon,arg2==0);
		ViewUtils.setEnabled(activity.findViewById(R.id.set_page_breaks_txt),arg2==0);
	}
	public final void onNothingSelected(AdapterView<?> arg0) {
	}
}
