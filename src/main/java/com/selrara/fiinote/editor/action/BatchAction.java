/*
 * Keeps note items paired with copies taken when each was added, and exchanges every live item
 * with its copy through swapWith. execute and executeWith both run applyEntries under
 * host.setWrap(true), so one pass serves either direction. executeWith may first switch the host
 * to mode 4 and return false while the selection is pending. Exceptions are swallowed, and finally
 * always resets the wrap flag.
 */
package com.selrara.fiinote.editor.action;

import android.content.Context;

import com.selrara.fiinote.widgets.Callback;
import com.selrara.fiinote.model.ElementChange;
import com.selrara.fiinote.model.NoteItem;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.wxapi.EditorHost;

import java.util.Iterator;
import java.util.LinkedList;

public final class BatchAction extends EditAction{
	
	/**
	 * Entries stay in insertion order, and addEntry never adds a second entry for the same element
	 * object.
	 */
	private LinkedList<BatchEntry> entries=new LinkedList<BatchEntry>();
	
	public BatchAction(Context context,int type,NoteItem element,ElementChange extra) {
		super(6, type);
		entries.add(new BatchEntry(element, element.copy(), extra));
	}
	
	private void applyEntries(EditorHost host,boolean moveElements){
		
		if(type!=0 && type!=-1 && type!=6){
			host.handleKey(type, false);
		}
		
		boolean write=false;
		
		Iterator<BatchEntry> it=entries.iterator();
		while(it.hasNext()){
			BatchEntry entry=it.next();
			
			// An entry is dropped for good when its element is gone from the layer, or, for an
			// entry with extra, when extra is gone. Its fields are nulled so that later passes
			// skip it too.
			if(entry.element==null || 
					(entry.extra==null && !AppSettings.currentNote.layer.contains(entry.element)) || 
					(entry.extra!=null && !AppSettings.currentNote.layer.contains(entry.extra))){
				entry.element=null;
				entry.copy=null;
				entry.extra=null;
				continue;
			}
			
			// The item under edit is taken out of editing before its state is exchanged.
			if(entry.element==AppSettings.currentNote.editingItem && entry.extra==null){
				AppSettings.currentNote.stopEditing();
			}
			
			entry.copy.swapWith(entry.element);
			
			if(entry.extra!=null){
				entry.extra.updateBounds();
			}
			write=true;
		}
		
		if(write){
			AppSettings.currentNote.layer.update(AppSettings.currentNote);
			host.getEditor().drawer.invalidateAll(true);
			
			// entries.size() also counts cleared entries, so the null check below keeps a cleared
			// single entry from being animated.
			if(entries.size()==1){
				BatchEntry entry=entries.getFirst();
				if(entry.extra==null && entry.element!=null){
					// executeWith passes true and animates the copy with the live item in its
					// list. execute passes false and swaps those roles, with both trailing flags
					// set.
					if(moveElements){
						LinkedList<IndexedElement> tileIds=new LinkedList<IndexedElement>();
						tileIds.addLast(new IndexedElement(entry.element, 0));
						
						host.getEditor().animator.animate(entry.copy, tileIds, entry.element.bounds.centerX(), entry.element.bounds.centerY(), AppSettings.screenWidth/2, 330L, false,false);
					}else{
						LinkedList<IndexedElement> tileIds=new LinkedList<IndexedElement>();
						tileIds.addLast(new IndexedElement(entry.copy, 0));
						
						host.getEditor().animator.animate(entry.element, tileIds, entry.element.bounds.centerX(), entry.element.bounds.centerY(), AppSettings.screenWidth/2, 330L, true,true);
					}
				}
			}
		}
	}

	@Override
	protected final void execute(Context activity) {
		EditorHost host=(EditorHost)activity;
		host.setWrap(true);
		
		try{
			applyEntries(host,false);
		}catch(Exception e){}finally{
			host.setWrap(false);
		}
	}

	/**
	 * The copy is taken now, so a later entry snapshots the item as it is at that moment. An
	 * element already present by identity is ignored.
	 */
	protected final void addEntry(Context context,NoteItem element,ElementChange extra){
		Iterator<BatchEntry> it=entries.iterator();
		while(it.hasNext()){
			if(it.next().element==element)
				return;
		}
		entries.add(new BatchEntry(element, element.copy(), extra));
	}

	@Override
	protected final boolean executeWith(Context activity, Callback callback) {
		EditorHost host=(EditorHost)activity;
		host.setWrap(true);
		
		try{
			// With the host outside mode 4 and code 4, the selection is deactivated and the key is
			// sent. A still-pending selection returns false before any entry is touched.
			if(host.getCurrentMode()!=4 && type==4){
				host.getEditor().selection.setActive(false);
				host.handleKey(type, false);
				if(host.getEditor().selection.isPending())
					return false;
			}
			applyEntries(host,true);
		}catch(Exception e){}finally{
			host.setWrap(false);
		}
		
		return true;
	}

}
