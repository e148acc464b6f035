/*
 * Moves the current selection back and forth by a stored offset. execute and executeWith share
 * moveBack, and executeWith first switches to mode 4 when type is 4, returning false if the
 * selection is then cancelled.
 */
package com.selrara.fiinote.editor.action;

import android.content.Context;
import android.graphics.Rect;

import com.selrara.fiinote.wxapi.EditorHost;
import com.selrara.fiinote.widgets.Callback;

public final class MoveAction3 extends EditAction {
	float offsetX, offsetY;
	public MoveAction3(float offsetX, float offsetY) {
		super(12, 4);
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}

	private void moveBack(EditorHost editor) {
		if (type != 0 && type != -1 && type != 6)
			editor.handleKey(type, false);
		if ((offsetX != 0 || offsetY != 0) && editor.getEditor().selection.getCount() != 0) {
			Rect bounds = new Rect();
			editor.getEditor().selection.moveBy(-offsetX, -offsetY, bounds);
			// Negating the stored offset makes the next call move the other way: with (10, 0), the
			// first call moves by (-10, 0) and the second by (10, 0).
			offsetX = -offsetX;
			offsetY = -offsetY;
			editor.getEditor().drawer.invalidateRect(bounds);
		} else {
			// A zero offset or an empty selection zeroes the offset for good.
			offsetX = offsetY = 0;
		}
	}

	@Override
	protected final void execute(Context context) {
		EditorHost editor = (EditorHost) context;
		editor.setWrap(true);
		try {
			moveBack(editor);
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
			moveBack(editor);
			return true;
		} catch (Exception e) {
			return true;
		} finally {
			editor.setWrap(false);
		}
	}
}
