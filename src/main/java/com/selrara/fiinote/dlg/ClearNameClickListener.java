/*
 * Negative-button handler for NewBookDialog that only hides the soft keyboard for the name field.
 * The button click then closes the AlertDialog as usual.
 */
package com.selrara.fiinote.dlg;

import android.content.DialogInterface;
import android.widget.TextView;

import com.selrara.fiinote.widgets.ViewUtils;

final class ClearNameClickListener implements DialogInterface.OnClickListener {
    final NewBookDialog owner;
	final TextView text_001;

	ClearNameClickListener(NewBookDialog owner, TextView text_001) {
		this.owner=owner;
		this.text_001=text_001;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		ViewUtils.hideKeyboard(text_001);
	}
}
