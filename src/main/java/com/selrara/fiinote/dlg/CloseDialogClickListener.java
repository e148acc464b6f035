/*
 * On click, commits the owning DialogHost, releases the shared DialogHost state and dismisses the
 * dialog, in that order.
 */
package com.selrara.fiinote.dlg;

import android.view.View;

import com.selrara.fiinote.editor.LoginActivity;
import com.selrara.fiinote.editor.Send2PC;
import com.selrara.fiinote.editor.ShareIn;

final class CloseDialogClickListener implements View.OnClickListener {
	final DialogHost owner;
	
	CloseDialogClickListener(DialogHost owner) {
		this.owner=owner;
	}
	
	@Override
	public final void onClick(View view) {
		owner.commit();
		DialogHost.release();
		owner.dialog.dismiss();
		// These three activity types are finished together with the dialog; any other host
		// activity stays open.
		if (owner.activity instanceof LoginActivity || owner.activity instanceof ShareIn || owner.activity instanceof Send2PC) {
			owner.activity.finish();
		}
	}
}
