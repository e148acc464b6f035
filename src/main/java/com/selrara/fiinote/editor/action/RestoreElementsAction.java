/*
 * Takes a head-to-tail snapshot of a layer's items at construction. executeWith adds every
 * snapshotted item to the current layer in that order, then updates the layer, the drawing and the
 * selection. execute changes no items; it only sends the key and refreshes the drawer. The list is
 * never cleared, so each executeWith adds the same items again.
 */
package com.selrara.fiinote.editor.action;

import android.content.Context;

import com.selrara.fiinote.widgets.Callback;
import com.selrara.fiinote.model.ItemLayer;
import com.selrara.fiinote.model.NoteItem;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.wxapi.EditorHost;

import java.util.Iterator;
import java.util.LinkedList;

public final class RestoreElementsAction extends EditAction{
	
	private LinkedList<NoteItem> elements=new LinkedList<NoteItem>();
	
	/**
	 * An empty layer gives an empty list, and both calls then return without touching the host.
	 */
	public RestoreElementsAction(int type,ItemLayer layer) {
		super(10, type);
		
		NoteItem element=(NoteItem) layer.head;
		while(element!=null){
			elements.addLast(element);
			element=(NoteItem) element.next;
		}
	}

	@Override
	protected final void execute(Context activity) {
		if(elements.size()==0)
			return;
		
		EditorHost host=(EditorHost)activity;
		host.setWrap(true);
		
		try{
			if(type!=0 && type!=-1 && type!=6){
				host.handleKey(type, false);
			}
			host.getEditor().drawer.refresh();
		}catch(Exception e){}finally{
			host.setWrap(false);
		}
	}

	@Override
	protected final boolean executeWith(Context activity, Callback callback) {
		if(elements.size()==0)
			return true;
		
		EditorHost host=(EditorHost)activity;
		host.setWrap(true);
		
		try{
			// This is the mode-4 switch used by the other actions; a pending selection returns
			// false.
			if(host.getCurrentMode()!=4 && type==4){
				host.getEditor().selection.setActive(false);
				host.handleKey(type, false);
				if(host.getEditor().selection.isPending())
					return false;
			}
		
			if(type!=0 && type!=-1 && type!=6){
				host.handleKey(type, false);
			}
			
			Iterator<NoteItem> it=(Iterator<NoteItem>) elements.iterator();
			while(it.hasNext()){
				NoteItem e=it.next();
				AppSettings.currentNote.layer.add(e);
			}
			AppSettings.currentNote.layer.update(AppSettings.currentNote);
			host.getEditor().drawer.invalidateAll(true);
			
			if(host.getEditor().selection!=null){
				host.getEditor().selection.reset();
				host.getEditor().selection.refresh();
			}
		}catch(Exception e){}finally{
			host.setWrap(false);
		}
		
		return true;
	}

}
