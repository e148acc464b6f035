package com.selrara.fiinote.editor.core;

import com.selrara.fiinote.model.NoteItem;

/**
 * Run when the image viewer opened from a picture on the page closes: the picture may have
 * changed, so its bounds and the page are drawn again.
 */
final class ImageOpenCallback implements Runnable {
	private final TouchController controller;
	private final NoteItem item;

	ImageOpenCallback(TouchController controller, NoteItem item) {
		this.controller = controller;
		this.item = item;
	}

	@Override
	public final void run() {
		item.updateBounds();
		controller.editor.drawer.refresh();
	}
}
