/*
 * Groups edit actions under the type of the first one added. execute runs them in insertion order
 * and executeWith runs them from last to first. A false from a child does not stop the rest, and
 * executeWith always returns true.
 */
package com.selrara.fiinote.editor.action;

import android.content.Context;

import com.selrara.fiinote.widgets.Callback;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

public final class CompositeAction extends EditAction{
	private LinkedList<EditAction> actions;
	
	public CompositeAction(EditAction initAction) {
		super(24, initAction.type);
		actions=new LinkedList<EditAction>();
		add(initAction);
	}

	@Override
	protected final void execute(Context activity) {
		Iterator<EditAction> it=actions.iterator();
		while(it.hasNext()){
			EditAction action=it.next();
			action.execute(activity);
		}
	}

	public final void add(EditAction action){
		actions.add(action);
	}
	
	@Override
	protected final boolean executeWith(Context activity, Callback callback) {
		ListIterator<EditAction> it=actions.listIterator(actions.size());
		while(it.hasPrevious()){
			it.previous().executeWith(activity,callback);
		}
		return true;
	}

}
