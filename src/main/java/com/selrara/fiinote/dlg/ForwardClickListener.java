/*
 * View click handler set by ButtonBindOnShowListener; it calls the owner's dialog listener with
 * the owner's dialog and which = -1.
 */
package com.selrara.fiinote.dlg;

import android.view.View;

final class ForwardClickListener implements View.OnClickListener
{
	final ButtonBindOnShowListener	owner;

	ForwardClickListener(ButtonBindOnShowListener owner)
	{
		this.owner = owner;
	}

	@Override
	public final void onClick(View view)
	{
		owner.clickListener.onClick(owner.dialog, -1);
	}
}
