/*
 * Cancel handler for the lag dialog; dismissing the dialog without choosing a button runs no
 * action.
 */
package com.selrara.fiinote.editor.core;

import android.content.DialogInterface;

final class LagDialogCancelListener implements DialogInterface.OnCancelListener{
	final LagDialogClickListener owner;
	LagDialogCancelListener(LagDialogClickListener owner) {
		this.owner = owner;
	}
	@Override
	public final void onCancel(DialogInterface dialog) {
	}
}
