/*
 * Applies a scale, skew and offset about a pivot to the current selection through cellHandler, or
 * the reverse of that, and redraws the bounds it reports. execute applies the stored transform.
 * executeWith first switches to mode 4 when type asks for it, then moves the selection back by the
 * offset and applies the reciprocal scale and the negated skew.
 */
package com.selrara.fiinote.editor.action;

import android.content.Context;
import android.graphics.Rect;

import com.selrara.fiinote.wxapi.EditorHost;
import com.selrara.fiinote.widgets.Callback;

public final class MatrixAction extends EditAction {
	float pivotX, pivotY;
	float scale, skew;
	float offsetX;
	float offsetY;

	public MatrixAction(float scale, float skew, float offsetX, float offsetY, float pivotX, float pivotY) {
		super(13, 4);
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
			// An identity transform or an empty selection resets the fields to identity, so every
			// later run of either method skips the transform as well.
			if ((scale == 1 && skew == 0 && offsetX == 0 && offsetY == 0) || editor.getEditor().selection.getCount() == 0) {
				scale = 1;
				skew = 0;
				offsetY = offsetX = 0;
			} else {
				Rect bounds = new Rect();
				editor.getEditor().cellHandler.applyTransform(scale, skew, offsetX, offsetY, pivotX, pivotY, bounds);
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
			if (editor.getCurrentMode() != 4 && type == 4) {
				editor.getEditor().selection.setActive(false);
				editor.handleKey(4, false);
				if (editor.getEditor().selection.isCancelled())
					return false;
			}
			if (type != 0 && type != -1 && type != 6)
				editor.handleKey(type, false);
			if ((scale == 1 && skew == 0 && offsetX == 0 && offsetY == 0) || editor.getEditor().selection.getCount() == 0) {
				scale = 1;
				skew = 0;
				offsetY = offsetX = 0;
			} else {
				Rect bounds = new Rect();
				// This reverses the step that execute takes. With scale 2, skew 0.1 and offset (5,
				// -3), it moves by (-5, 3) and then applies scale 0.5 and skew -0.1 about the same
				// pivot.
				if (offsetX != 0 || offsetY != 0)
					editor.getEditor().selection.moveBy(-offsetX, -offsetY, bounds);
				editor.getEditor().cellHandler.applyTransform(1 / scale, -skew, 0, 0, pivotX, pivotY, bounds);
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
