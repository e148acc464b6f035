package com.selrara.fiinote.editor.action;

import android.content.Context;

import com.selrara.fiinote.widgets.Callback;
import com.selrara.fiinote.wxapi.EditorHost;

/**
 * A step that holds no change: undoing or redoing it only brings back the mode it was recorded in,
 * so the steps before it are undone in that mode.
 */
public final class ResetAction extends EditAction {

	public ResetAction(int type) {
		super(19, type);
	}

	@Override
	protected final void execute(Context context) {
		executeWith(context, null);
	}

	@Override
	protected final boolean executeWith(Context context, Callback callback) {
		EditorHost host = (EditorHost) context;
		host.setWrap(true);
		try {
			if (type != 0 && type != -1 && type != 6 && host.getCurrentMode() != type) {
				host.handleKey(type, false);
			}
		} finally {
			host.setWrap(false);
		}
		return true;
	}
}
