/*
 * Forwards touches on the overlay's shadow view to the editor, shifted by the overlay's left and
 * top position; the event is shifted back afterwards, so later handlers see the original
 * coordinates.
 */
package com.selrara.fiinote.wxapi;

import android.view.MotionEvent;
import android.view.View;

final class ShadowTouchListener implements View.OnTouchListener {
	final HandwritingCursorOverlay owner;

	ShadowTouchListener(HandwritingCursorOverlay main) {
		owner = main;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		float dx = owner.overlay.getLeft();
		float dy = owner.overlay.getTop();
		event.offsetLocation(dx, dy);
		boolean handled = owner.editor.dispatchTouchEvent(event);
		event.offsetLocation(-dx, -dy);
		return handled;
	}
}
