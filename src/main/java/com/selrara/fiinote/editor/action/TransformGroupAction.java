/*
 * Applies or reverses a per-item scale, skew and offset for a group of note items, then updates
 * the layer and refreshes the drawer. Each TransformItem in items is handled in list order, and
 * its target is transformed directly, with no check of the current selection. execute transforms
 * each target as stored in one call. executeWith first switches to mode 4 when type is 4, then
 * moves each target back by its offset and applies the reciprocal scale and the negated skew.
 */
package com.selrara.fiinote.editor.action;

import android.content.Context;
import android.graphics.Matrix;

import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.wxapi.EditorHost;
import com.selrara.fiinote.widgets.Callback;

import java.util.LinkedList;

public final class TransformGroupAction extends EditAction {
	public LinkedList<TransformItem> items = new LinkedList<TransformItem>();
	public TransformGroupAction(TransformItem item) {
		super(23, 4);
		items.add(item);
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
			if (type != 0 && type != -1 && type != 6)
				editor.handleKey(type, false);
			for (TransformItem item : items) {
				// Identity entries are left alone: scale 1, skew 0 and offset (0, 0) make no call
				// on the target.
				if (item.scale == 1 && item.skew == 0 && item.offsetX == 0 && item.offsetY == 0) {
					item.scale = 1;
					item.skew = 0;
					item.offsetX = item.offsetY = 0;
				} else {
					if (item.offsetX != 0 || item.offsetY != 0)
						item.target.moveBy(-item.offsetX, -item.offsetY);
					item.target.transform(1 / item.scale, -item.skew, 0, 0, item.pivotX, item.pivotY, new Matrix());
				}
			}
			AppSettings.currentNote.layer.update(AppSettings.currentNote);
			editor.getEditor().drawer.refresh();
			return true;
		} catch (Exception e) {
			return true;
		} finally {
			editor.setWrap(false);
		}
	}

	@Override
	protected final void execute(Context context) {
		EditorHost editor = (EditorHost) context;
		editor.setWrap(true);
		try {
			if (type != 0 && type != -1 && type != 6)
				editor.handleKey(type, false);
			for (TransformItem item : items) {
				if (item.scale == 1 && item.skew == 0 && item.offsetX == 0 && item.offsetY == 0) {
					item.scale = 1;
					item.skew = 0;
					item.offsetX = item.offsetY = 0;
				} else {
					// Unlike executeWith, the offset goes into the same transform call rather than
					// a separate moveBy.
					item.target.transform(item.scale, item.skew, item.offsetX, item.offsetY, item.pivotX, item.pivotY, new Matrix());
				}
			}
			AppSettings.currentNote.layer.update(AppSettings.currentNote);
			editor.getEditor().drawer.refresh();
		} catch (Exception e) {

		} finally {
			editor.setWrap(false);
		}
	}
}
