/*
 * Runs the editor selection's groupAll when the lag dialog's group-all button is pressed.
 */
package com.selrara.fiinote.editor.core;

import android.content.DialogInterface;

import com.selrara.fiinote.editor.FiiNote;

final class GroupAllClickListener implements DialogInterface.OnClickListener{
	final LagDialogClickListener owner;
	GroupAllClickListener(LagDialogClickListener owner) {
		this.owner = owner;
	}
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// lastTouchTime is then set to now, re-arming the lag warning that drawTileClipped turns
		// off by zeroing it.
		owner.owner.editor.selection.groupAll();
		((FiiNote)owner.owner.host).lastTouchTime=System.currentTimeMillis();
	}
}
