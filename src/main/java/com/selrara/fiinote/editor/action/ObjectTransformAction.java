/*
 * Selects one target item and, through cellHandler, applies a stored scale, skew and offset about
 * a pivot to it, or the reverse of that. execute applies the transform as stored. executeWith
 * moves the item back by the offset and then applies the reciprocal scale and the negated skew. A
 * TextItem target redraws the whole editor, and any other target redraws only the reported bounds.
 */
package com.selrara.fiinote.editor.action;

import android.content.Context;
import android.graphics.Rect;

import com.selrara.fiinote.model.NoteItem;
import com.selrara.fiinote.model.TextItem;
import com.selrara.fiinote.wxapi.EditorHost;
import com.selrara.fiinote.widgets.Callback;

public final class ObjectTransformAction extends EditAction {
	float offsetX, offsetY, pivotX, pivotY;
	float scale, skew;
	NoteItem target;

	public ObjectTransformAction(NoteItem target, float scale, float skew, float offsetX, float offsetY, float pivotX, float pivotY) {
		super(15, 5);
		this.target = target;
		this.pivotX = pivotX;
		this.pivotY = pivotY;
		this.scale = scale;
		this.skew = skew;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}

	@Override
	protected final void execute(Context context) {
		EditorHost editor = (EditorHost) context;
		editor.setWrap(true);
		try {
			if (type != 0 && type != -1 && type != 6)
				editor.handleKey(type, false);
			editor.getEditor().selection.select(target, false);
			// An identity transform, or no selected item after select, resets the fields to
			// identity, which makes every later run skip the transform.
			if ((scale == 1 && skew == 0 && offsetX == 0 && offsetY == 0) || editor.getEditor().selection.selectedItem == null) {
				scale = 1;
				skew = 0;
				offsetY = offsetX = 0;
			} else {
				Rect bounds = new Rect();
				editor.getEditor().cellHandler.applyTransform(scale, skew, offsetX, offsetY, pivotX, pivotY, bounds);
				if (target instanceof TextItem)
					editor.getEditor().invalidate();
				else
					editor.getEditor().drawer.invalidateRect(bounds);
			}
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
			if (type != 0 && type != -1 && type != 6)
				editor.handleKey(type, false);
			editor.getEditor().selection.select(target, false);
			if ((scale == 1 && skew == 0 && offsetX == 0 && offsetY == 0) || editor.getEditor().selection.selectedItem == null) {
				scale = 1;
				skew = 0;
				offsetY = offsetX = 0;
			} else {
				Rect bounds = new Rect();
				// With scale 4 and offset (0, 8), this moves by (0, -8) and then scales by 0.25
				// with the skew negated, about the same pivot.
				if (offsetX != 0 || offsetY != 0)
					editor.getEditor().selection.moveBy(-offsetX, -offsetY, bounds);
				editor.getEditor().cellHandler.applyTransform(1 / scale, -skew, 0, 0, pivotX, pivotY, bounds);
				if (target instanceof TextItem)
					editor.getEditor().invalidate();
				else
					editor.getEditor().drawer.invalidateRect(bounds);
			}
			return true;
		} catch (Exception e) {
			return true;
		} finally {
			editor.setWrap(false);
		}
	}
}
