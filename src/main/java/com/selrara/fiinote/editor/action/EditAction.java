/*
 * Base for the edit actions. The first constructor argument goes to Callback, and the second
 * becomes type, the code that subclasses pass to host.handleKey.
 */
package com.selrara.fiinote.editor.action;

import android.content.Context;

import com.selrara.fiinote.widgets.Callback;

public abstract class EditAction extends Callback{
	public final int type;
	
	public EditAction(int type,int actionType) {
		super(type);
		this.type=actionType;
	}

	@Override
	protected abstract void execute(Context context);

	@Override
	protected abstract boolean executeWith(Context context, Callback callback);
}
