package com.selrara.fiinote.editor.core;

import android.view.View;

/**
 * "Pick again" after the eyedropper set a pen colour: the slot gets its colour back.
 */
final class ReturnPickListener implements View.OnClickListener {
	private final EditorTouchHandler handler;
	private final int slot;
	private final int color;

	ReturnPickListener(EditorTouchHandler handler, int slot, int color) {
		this.handler = handler;
		this.slot = slot;
		this.color = color;
	}

	@Override
	public final void onClick(View v) {
		handler.host.getColorPalette().setColor(slot, color);
		handler.editor.invalidate();
	}
}
