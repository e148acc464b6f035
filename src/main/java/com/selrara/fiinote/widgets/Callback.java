package com.selrara.fiinote.widgets;

import android.content.Context;

/**
 * One step of an undo history, linked to its neighbours. execute applies the step again (redo);
 * executeWith takes it back (undo) and returns false when it could not be taken back yet.
 */
public abstract class Callback {
	public final int kind;
	public Callback next;
	public Callback prev;

	public Callback(int kind) {
		this.kind = kind;
	}

	protected abstract void execute(Context context);

	protected abstract boolean executeWith(Context context, Callback callback);
}
