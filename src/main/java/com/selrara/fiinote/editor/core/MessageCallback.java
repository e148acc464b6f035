package com.selrara.fiinote.editor.core;

import android.view.View;

/**
 * A tap on a message of the drawing page: the page is drawn again in full.
 */
final class MessageCallback implements View.OnClickListener {
	private final EditorTouchHandler handler;

	MessageCallback(EditorTouchHandler handler) {
		this.handler = handler;
	}

	@Override
	public final void onClick(View v) {
		handler.invalidateAll(true);
	}
}
