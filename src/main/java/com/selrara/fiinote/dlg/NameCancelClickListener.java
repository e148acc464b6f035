/*
 * Negative button of NameInputDialog. It hides the keyboard for the name field, then cancels the
 * dialog explicitly, so a cancel rather than a plain dismissal is reported.
 */
package com.selrara.fiinote.dlg;

import android.content.DialogInterface;
import android.widget.EditText;

import com.selrara.fiinote.widgets.ViewUtils;

final class NameCancelClickListener implements android.content.DialogInterface.OnClickListener {
	final NameInputDialog owner;
	final EditText edittext;

	NameCancelClickListener(NameInputDialog owner, EditText edittext) {
		this.owner=owner;
		this.edittext=edittext;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		ViewUtils.hideKeyboard(edittext);
		dialog.cancel();
	}
}
