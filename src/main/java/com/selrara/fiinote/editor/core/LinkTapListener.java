package com.selrara.fiinote.editor.core;

import android.view.View;

import com.selrara.fiinote.model.NoteItem;
import com.selrara.fiinote.storage.AppSettings;

/**
 * "Is it select?" after a tap drew a dot on an item: the dot is taken back and the item under it
 * is selected in mode 4.
 */
final class LinkTapListener implements View.OnClickListener {
	private final EditorTouchHandler handler;
	private final NoteItem drawn;
	private final NoteItem target;
	private final float x;
	private final float y;

	LinkTapListener(EditorTouchHandler handler, NoteItem drawn, NoteItem target, float x, float y) {
		this.handler = handler;
		this.drawn = drawn;
		this.target = target;
		this.x = x;
		this.y = y;
	}

	@Override
	public final void onClick(View v) {
		if (!handler.deleteItemUndo(drawn) && AppSettings.currentNote != null) {
			AppSettings.currentNote.layer.remove(drawn);
		}
		handler.host.handleKey(4, false);
		handler.editor.selection.select(target, false);
		handler.invalidateAll(true);
	}
}
