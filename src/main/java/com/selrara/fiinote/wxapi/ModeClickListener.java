package com.selrara.fiinote.wxapi;

import android.view.View;

/** A button of FiiNote's handwriting pad that switches the editor to another input mode. */
final class ModeClickListener implements View.OnClickListener {
	final HandwritingCursorOverlay owner;
	final int mode;
	ModeClickListener(HandwritingCursorOverlay main, int mode) {
		owner = main;
		this.mode = mode;
	}
	@Override
	public final void onClick(View v) {
		owner.host.handleKey(mode, true);
	}
}
