package com.selrara.fiinote.editor.core;

import android.content.DialogInterface;

/** Lag dialog option to skip grouping; does nothing. */
final class SkipClickListener implements DialogInterface.OnClickListener{
	final LagDialogClickListener owner;
	SkipClickListener(LagDialogClickListener owner) {
		this.owner = owner;
	}
	/**
	 * Leaves lastTouchTime as it is, unlike Group all.
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {

	}
}
