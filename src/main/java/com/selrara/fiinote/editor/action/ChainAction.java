/*
 * Runs a text replacement and a second text action as one step. executeWith runs first and then
 * second, and execute runs them in the reverse order. Inner results are ignored, so executeWith
 * always returns true.
 */
package com.selrara.fiinote.editor.action;

import android.content.Context;

import com.selrara.fiinote.widgets.Callback;

public final class ChainAction extends EditAction{
	private TextReplaceAction first;
	private TextAction second;
	
	public ChainAction(int type,TextReplaceAction first,TextAction second) {
		super(21, type);
		this.first=first;
		this.second=second;
	}

	@Override
	protected final void execute(Context activity) {
		second.execute(activity);
		first.execute(activity);
	}

	@Override
	protected final boolean executeWith(Context activity, Callback callback) {
		first.executeWith(activity,callback);
		second.executeWith(activity, callback);
		return true;
	}

}
