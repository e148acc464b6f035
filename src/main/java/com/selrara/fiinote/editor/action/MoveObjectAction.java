/*
 * Selects one target item and moves it by the negated stored offset, flipping the offset's sign on
 * each run so that runs alternate direction. execute only calls executeWith with a null callback.
 */
package com.selrara.fiinote.editor.action;

import android.content.Context;
import android.graphics.Rect;

import com.selrara.fiinote.model.NoteItem;
import com.selrara.fiinote.model.TextItem;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.wxapi.EditorHost;
import com.selrara.fiinote.widgets.Callback;

public final class MoveObjectAction extends EditAction {
	float offsetX, offsetY;
	NoteItem target;

	public MoveObjectAction(NoteItem target, float offsetX, float offsetY) {
		super(14, 5);
		this.target = target;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}

	@Override
	protected final void execute(Context context) {
		executeWith(context, null);
	}

	@Override
	protected final boolean executeWith(Context context, Callback callback) {
		EditorHost editor = (EditorHost) context;
		editor.setWrap(true);
		try {
			if (type != 0 && type != -1 && type != 6)
				editor.handleKey(type, false);
			editor.getEditor().selection.select(target, false);
			// No move happens if the offset is zero or nothing is selected after select. The
			// offset is then zeroed, so later runs also skip the move.
			if ((offsetX != 0 || offsetY != 0) && editor.getEditor().selection.selectedItem != null) {
				Rect bounds = new Rect();
				editor.getEditor().selection.moveBy(-offsetX, -offsetY, bounds);
				AppSettings.currentNote.layer.update(AppSettings.currentNote);
				offsetX = -offsetX;
				offsetY = -offsetY;
				// A TextItem makes the whole editor redraw, while other items redraw only the
				// moved bounds.
				if (target instanceof TextItem)
					editor.getEditor().invalidate();
				else
					editor.getEditor().drawer.invalidateRect(bounds);
			} else {
				offsetX = offsetY = 0;
			}
			return true;
		} catch (Exception e) {
			return true;
		} finally {
			editor.setWrap(false);
		}
	}
}
