/*
 * Swaps each layer item's selected state with a stored flag, then clears the selection, resets the
 * cursor drawer's mode to 0 and redraws. execute and executeWith share restoreFlags, and
 * executeWith first switches to mode 4 when type is 4, returning false if the selection is then
 * cancelled.
 */
package com.selrara.fiinote.editor.action;

import android.content.Context;

import com.selrara.fiinote.model.NoteItem;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.wxapi.EditorHost;
import com.selrara.fiinote.widgets.Callback;

/**
 * Holds one flag per item, in list order from the layer's head.
 */
public final class ToggleStateAction extends EditAction {
	boolean[] flags;

	public ToggleStateAction(boolean[] flags) {
		super(11, 4);
		this.flags = flags;
	}

	private void restoreFlags(EditorHost editor) {
		if (type != 0 && type != -1 && type != 6)
			editor.handleKey(type, false);
		// A missing array or a count that differs from layer.count nulls flags for good, so this run
		// and every later one only does handleKey.
		if (flags == null || AppSettings.currentNote.layer.count != flags.length) {
			flags = null;
			return;
		}

		int index = 0;
		NoteItem item = (NoteItem) AppSettings.currentNote.layer.head;
		while (item != null) {
			// Each mismatch is a swap: a true flag with an unselected item leaves the item
			// selected and the flag false, so the next run restores the earlier states. Matching
			// pairs need no change.
			if (item.selected != flags[index]) {
				flags[index] = item.selected;
				item.selected = !item.selected;
			}
			index++;
			item = (NoteItem) item.next;
		}

		editor.getEditor().selection.clear();
		editor.getEditor().selection.updateBounds();
		editor.getEditor().cursorDrawer.setMode(0);
		editor.getEditor().invalidate();
	}

	@Override
	protected final void execute(Context context) {
		EditorHost editor = (EditorHost) context;
		editor.setWrap(true);
		try {
			restoreFlags(editor);
		} catch (Exception e) {

		} finally {
			editor.setWrap(false);
		}
	}

	@Override
	protected final boolean executeWith(Context context, Callback callback) {
		EditorHost editor = (EditorHost) context;
		editor.setWrap(true);
		try {
			if (editor.getCurrentMode() != 4 && type == 4) {
				editor.getEditor().selection.setActive(false);
				editor.handleKey(4, false);
				if (editor.getEditor().selection.isCancelled())
					return false;
			}
			restoreFlags(editor);
			return true;
		} catch (Exception e) {
			return true;
		} finally {
			editor.setWrap(false);
		}
	}
}
