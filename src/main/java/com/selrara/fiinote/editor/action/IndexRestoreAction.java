/*
 * Records the positions of selected items in a layer and moves the items back to those positions.
 * Each record's index is swapped with the index found at move time, so the next call reverses the
 * move. restoreForward walks the records first to last and restoreBackward last to first, and
 * execute and executeWith pick opposite walks for the same reverse flag. If a record's item has
 * left the layer, or an insert fails, every record is cleared; with no records, both calls do
 * nothing.
 */
package com.selrara.fiinote.editor.action;

import android.content.Context;
import android.graphics.Rect;

import com.selrara.fiinote.widgets.BaseNode;
import com.selrara.fiinote.widgets.Callback;
import com.selrara.fiinote.model.ItemLayer;
import com.selrara.fiinote.model.NoteItem;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.wxapi.EditorHost;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

public final class IndexRestoreAction extends EditAction{
	
	private LinkedList<IndexedElement> entries=new LinkedList<IndexedElement>();
	private boolean reverse;
	
	/**
	 * Indices count every item from the head, not just the selected ones. With X, Y, Z, W and Y, W
	 * selected, the records are Y at 1 and W at 3.
	 */
	public IndexRestoreAction(int type,ItemLayer layer,boolean reverse) {
		super(7, type);
		this.reverse=reverse;
		
		int i=0;
		NoteItem element=(NoteItem) layer.head;
		while(element!=null){
			if(element.selected)
				entries.addLast(new IndexedElement(element, i));
			element=(NoteItem) element.next;
			i++;
		}
	}
	
	// moves each element back to its recorded index and keeps its current index for the next call
	private void restoreForward(EditorHost context){
		Rect affectedArea=new Rect();
		Iterator<IndexedElement> it=entries.iterator();
		while(it.hasNext()){
			IndexedElement entry=it.next();
			int cIndex=AppSettings.currentNote.layer.indexOf((BaseNode) entry.element);
			if(cIndex==-1){
				entries.clear();
				return;
			}
			// An item already at its recorded index keeps that index and adds nothing to the
			// redraw area.
			if(cIndex==entry.index){
				continue;
			}else{
				float stroke=entry.element.getPadding();
				affectedArea.union((int)(entry.element.bounds.left-stroke),
						(int)(entry.element.bounds.top-stroke),
						(int)(entry.element.bounds.right+stroke+1),
						(int)(entry.element.bounds.bottom+stroke+1));
			}
			
			// The item is removed before it is inserted, so later records in the same walk see
			// indices shifted by this move.
			AppSettings.currentNote.layer.remove(entry.element);
			// On a failed insert the item stays removed, and the layer update and redraw below are
			// skipped.
			if(!AppSettings.currentNote.layer.insert(entry.index, entry.element)){
				entries.clear();
				return;
			}
			entry.index=cIndex;
		}
		
		AppSettings.currentNote.layer.update(AppSettings.currentNote);
		context.getEditor().drawer.invalidateRect(affectedArea);
	}
	
	/**
	 * Takes the same steps as restoreForward, from the last record to the first.
	 */
	private void restoreBackward(EditorHost context){
		ListIterator<IndexedElement> it=entries.listIterator(entries.size());
		Rect affectedArea=new Rect();
		while(it.hasPrevious()){
			IndexedElement entry=it.previous();
			int cIndex=AppSettings.currentNote.layer.indexOf((BaseNode) entry.element);
			if(cIndex==-1){
				entries.clear();
				return;
			}
			if(cIndex==entry.index){
				continue;
			}else{
				float stroke=entry.element.getPadding();
				affectedArea.union((int)(entry.element.bounds.left-stroke),
						(int)(entry.element.bounds.top-stroke),
						(int)(entry.element.bounds.right+stroke+1),
						(int)(entry.element.bounds.bottom+stroke+1));
			}
			AppSettings.currentNote.layer.remove(entry.element);
			if(!AppSettings.currentNote.layer.insert(entry.index, entry.element)){
				entries.clear();
				return;
			}
			entry.index=cIndex;
		}
		
		AppSettings.currentNote.layer.update(AppSettings.currentNote);
		context.getEditor().drawer.invalidateRect(affectedArea);
	}

	@Override
	protected final void execute(Context activity) {
		if(entries.size()==0)
			return;
			
		EditorHost host=(EditorHost)activity;
		host.setWrap(true);
		
		try{
			if(type!=0 && type!=-1 && type!=6){
				host.handleKey(type, false);
			}
			
			if(reverse){
				restoreBackward(host);
			}else{
				restoreForward(host);
			}
		}catch(Exception e){}finally{
			host.setWrap(false);
		}
	}

	@Override
	protected final boolean executeWith(Context activity, Callback callback) {
		if(entries.size()==0)
			return true;
		
		EditorHost host=(EditorHost)activity;
		host.setWrap(true);
		try{
			if(host.getCurrentMode()!=4 && type==4){
				host.getEditor().selection.setActive(false);
				host.handleKey(type, false);
				if(host.getEditor().selection.isPending())
					return false;
			}
		
			if(type!=0 && type!=-1 && type!=6){
				host.handleKey(type, false);
			}
			
			if(reverse){
				restoreForward(host);
			}else{
				restoreBackward(host);
			}
		}catch(Exception e){}finally{
			host.setWrap(false);
		}
		
		return true;
	}

}
