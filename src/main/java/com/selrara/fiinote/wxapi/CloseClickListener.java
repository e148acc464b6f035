/*
 * Click handler for the close button; each click calls showKeyboard on the overlay's host, leaving
 * handwriting for the keyboard.
 */
package com.selrara.fiinote.wxapi;

import android.view.View;

final class CloseClickListener implements View.OnClickListener {
	final HandwritingCursorOverlay owner;

	CloseClickListener(HandwritingCursorOverlay main) {
		owner = main;
	}

	@Override
	public final void onClick(View v) {
		owner.host.showKeyboard();
	}
}
