package com.selrara.fiinote.editor.core;

import com.selrara.fiinote.editor.FiiNote;

/**
 * The camera button of the page bar: takes a photo for the page (request 4, as the other camera
 * buttons do).
 */
final class CameraAction implements Runnable {
	private final EditorOverlay overlay;
	private final FiiNote note;

	CameraAction(EditorOverlay overlay, FiiNote note) {
		this.overlay = overlay;
		this.note = note;
	}

	@Override
	public final void run() {
		overlay.cancelDrag();
		note.attachmentPicker.capture(4, true);
	}
}
