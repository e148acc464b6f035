/*
 * Holds a live item, its swap copy and an optional extra; BatchAction nulls all three when the
 * entry goes invalid.
 */
package com.selrara.fiinote.editor.action;

import com.selrara.fiinote.model.ElementChange;
import com.selrara.fiinote.model.NoteItem;

final class BatchEntry{
	public NoteItem element;
	public NoteItem copy;
	public ElementChange extra;
	
	public BatchEntry(NoteItem element,NoteItem copy,ElementChange extra) {
		this.element=element;
		this.copy=copy;
		this.extra=extra;
	}
}
