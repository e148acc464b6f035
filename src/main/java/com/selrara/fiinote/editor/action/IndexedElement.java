/*
 * Pairs an item with a layer position that callers overwrite as the item moves.
 */
package com.selrara.fiinote.editor.action;

import com.selrara.fiinote.model.NoteItem;

public final class IndexedElement{
	public int index;
	public NoteItem element;
	
	public IndexedElement(NoteItem element,int index) {
		this.element=element;
		this.index=index;
	}
}
