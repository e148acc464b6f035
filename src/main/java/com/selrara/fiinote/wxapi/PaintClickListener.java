/*
 * Click handler for the paint button; each click sends the host handleKey with key code 3 and the
 * flag true.
 */
package com.selrara.fiinote.wxapi;

import android.view.View;

final class PaintClickListener implements View.OnClickListener {
	final HandwritingCursorOverlay owner;

	PaintClickListener(HandwritingCursorOverlay main) {
		owner = main;
	}

	@Override
	public final void onClick(View v) {
		owner.host.handleKey(3, true);
	}
}
