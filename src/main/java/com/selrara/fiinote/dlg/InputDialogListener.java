package com.selrara.fiinote.dlg;

import android.view.View;

/**
 * Callbacks of an InputDialog; each gets the dialog's content view, which holds R.id.editValue.
 */
public interface InputDialogListener {
	public void onInit(View contentView);

	public void onConfirm(View contentView);

	public void onCancel(View contentView);

	public void onNeutral(View contentView);
}
