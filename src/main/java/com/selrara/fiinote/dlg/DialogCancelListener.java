/*
 * Cancel listener for the DialogHost dialog. It releases the shared DialogHost state and finishes
 * the host activity when that is a LoginActivity, ShareIn or Send2PC.
 */
package com.selrara.fiinote.dlg;

import android.content.DialogInterface;

import com.selrara.fiinote.editor.LoginActivity;
import com.selrara.fiinote.editor.Send2PC;
import com.selrara.fiinote.editor.ShareIn;

final class DialogCancelListener implements DialogInterface.OnCancelListener {
	final DialogHost owner;
	
	DialogCancelListener(DialogHost owner) {
		this.owner=owner;
	}
	
	@Override
	public final void onCancel(DialogInterface d) {
		// Nothing happens, not even finishing the activity, when DialogHost.active is already
		// null.
		if (DialogHost.active != null) {
			DialogHost.release();
			if (owner.activity instanceof LoginActivity || owner.activity instanceof ShareIn || owner.activity instanceof Send2PC) {
				owner.activity.finish();
			}
		}
	}
}
