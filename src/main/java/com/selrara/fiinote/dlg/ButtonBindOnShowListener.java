/*
 * On dialog show, rebinds the dialog's button -1 so its clicks reach the stored listener through
 * ForwardClickListener; DialogHelper.addCancelButton installs it.
 */
package com.selrara.fiinote.dlg;

import android.content.DialogInterface;

final class ButtonBindOnShowListener implements DialogInterface.OnShowListener
{
	final ProgressDialog<?>					dialog;
	/**
	 * Both fields are read by ForwardClickListener on every click.
	 */
	final DialogInterface.OnClickListener	clickListener;

	ButtonBindOnShowListener(ProgressDialog<?> dialogInterface, DialogInterface.OnClickListener listener)
	{
		this.dialog = dialogInterface;
		this.clickListener = listener;
	}

	@Override
	public final void onShow(DialogInterface dialogXX)
	{
		dialog.getButton(-1).setOnClickListener(new ForwardClickListener(this));
	}
}
