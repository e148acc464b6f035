/*
 * Swaps the editor's zoom with a stored value on each run and then redraws the editor; execute
 * only calls executeWith with a null callback.
 */
package com.selrara.fiinote.editor.action;

import android.content.Context;

import com.selrara.fiinote.editor.ViewModeUtils;
import com.selrara.fiinote.wxapi.EditorHost;
import com.selrara.fiinote.widgets.Callback;

public final class LayerAction extends EditAction {
	private int index;
	public LayerAction(int type, int index) {
		super(16, type);
		this.index = index;
	}

	@Override
	protected final void execute(Context context) {
		executeWith(context, null);
	}

	@Override
	protected final boolean executeWith(Context context, Callback callback) {
		EditorHost editor = (EditorHost) context;
		editor.setWrap(true);
		// The key for type is skipped in text mode, as well as for types 0, -1 and 6.
		if (!ViewModeUtils.isTextMode(editor.getCurrentMode()) && type != 0 && type != -1 && type != 6)
			editor.handleKey(type, false);
		try {
			// The returned old zoom replaces index, so the next run passes that value.
			index = editor.setZoom(index);
			editor.getEditor().invalidate();
			return true;
		} catch (Exception e) {
			return true;
		} finally {
			editor.setWrap(false);
		}
	}
}
