package com.selrara.fiinote.editor.core;

import android.view.View;

import com.selrara.fiinote.model.NoteItem;
import com.selrara.fiinote.storage.AppSettings;

/**
 * "Go to <mode>?" after a tap drew a dot: the dot is taken back and the editor switches to the
 * default typing mode.
 */
final class LinkGotoListener implements View.OnClickListener {
	private final EditorTouchHandler handler;
	private final NoteItem drawn;
	private final int mode;

	LinkGotoListener(EditorTouchHandler handler, NoteItem drawn, int mode) {
		this.handler = handler;
		this.drawn = drawn;
		this.mode = mode;
	}

	@Override
	public final void onClick(View v) {
		if (!handler.deleteItemUndo(drawn) && AppSettings.currentNote != null) {
			AppSettings.currentNote.layer.remove(drawn);
		}
		handler.invalidateAll(true);
		handler.host.handleKey(mode, false);
	}
}
