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
		// Shifts the event itself by the overlay's origin so the editor receives it in its own
		// coordinates.
		event.offsetLocation(owner.overlay.getLeft(), owner.overlay.getTop());
		return owner.editor.dispatchTouchEvent(event);
	}
}
