/*
 * Records up to count items from the tail end of the current layer in executeWith, and execute
 * adds the recorded items to the layer with layer.add. The list lives in deleted, which execute
 * clears after re-adding, so a second execute does nothing until executeWith records again. Both
 * directions update the layer, reset the selection and redraw only the padded area the items
 * cover.
 */
package com.selrara.fiinote.editor.action;

import com.selrara.fiinote.editor.render.BitmapSaver;
import android.content.Context;
import android.graphics.Rect;

import com.selrara.fiinote.widgets.Callback;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.editor.core.EditorTouchHandler;
import com.selrara.fiinote.model.AttachmentItem;
import com.selrara.fiinote.model.NoteItem;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.wxapi.EditorHost;

import java.util.Iterator;
import java.util.LinkedList;

public final class DeleteAction extends EditAction{
	/**
	 * Number of items to take from the tail; execute resets it to the size of the list it
	 * re-added.
	 */
	public int count;
	private LinkedList<NoteItem> deleted;
	
	public DeleteAction(int type,int count) {
		super(4, type);
		this.count=count;
	}

	@Override
	protected final void execute(Context activity) {
		if(deleted==null)
			return;
		
		EditorHost host=(EditorHost)activity;
		host.setWrap(true);
		
		try{
			if(type!=0 && type!=-1 && type!=6){
				host.handleKey(type, false);
			}
			
			count=deleted.size();
			Rect invalidateAreaOrg=new Rect();
			Iterator<NoteItem> it=deleted.iterator();
			boolean canUndelete=true;
			while(it.hasNext()){
				NoteItem t=it.next();
				float stroke=t.getPadding();
				// Bounds are widened by the item padding, plus one on the right and bottom, to
				// cover truncated edges. For example, left 10.7 with stroke 2 gives 8.
				invalidateAreaOrg.union((int)(t.bounds.left-stroke),
						(int)(t.bounds.top-stroke),
						(int)(t.bounds.right+stroke+1),
						(int)(t.bounds.bottom+stroke+1));
				AppSettings.currentNote.layer.add(t);
				// Attachment files are checked only for a FiiNote host, and checking stops once
				// one of the files exists.
				if(canUndelete && t instanceof AttachmentItem && host instanceof FiiNote){
					canUndelete=!BitmapSaver.DocumentStore.fileOf(AttachmentItem.keyOf(((AttachmentItem)t).key)).exists();
				}
			}
			
			AppSettings.currentNote.layer.update(AppSettings.currentNote);
			if(host.getEditor().selection!=null){
				host.getEditor().selection.reset();
				host.getEditor().selection.refresh();
			}
			host.getEditor().drawer.invalidateRect(invalidateAreaOrg);
			
			deleted=null;
		}catch(Exception e){}finally{
			host.setWrap(false);
		}
	}

	@Override
	protected final boolean executeWith(Context activity, Callback callback) {
		EditorHost host=(EditorHost)activity;
		host.setWrap(true);
		
		try{
			// This is the same mode-4 switch as in the other actions: false is returned while the
			// selection is pending.
			if(host.getCurrentMode()!=4 && type==4){
				host.getEditor().selection.setActive(false);
				host.handleKey(type, false);
				if(host.getEditor().selection.isPending())
					return false;
			}
		
			if(type!=0 && type!=-1 && type!=6){
				host.handleKey(type, false);
			}
			
			// A zero count, or a layer holding fewer than count items, records nothing, so execute
			// later returns at once.
			if(count==0 || AppSettings.currentNote.layer.count < count){
				deleted=null;
				return true;
			}
			
			Rect invalidateAreaOrg=new Rect();
			deleted=new LinkedList<>();
			
			// walk back from the last element, taking up to count of them
			NoteItem next=(NoteItem) AppSettings.currentNote.layer.tail;
			// Items are visited tail first and pushed to the front, so deleted keeps layer order.
			// With A, B, C and count 2, C is visited and then B, and deleted becomes B, C.
			for(int i=0;i<count && next!=null;i++){
				NoteItem old=next;
				
				next=(NoteItem) next.prev;
				
				float stroke=old.getPadding();
				invalidateAreaOrg.union((int)(old.bounds.left-stroke),
						(int)(old.bounds.top-stroke),
						(int)(old.bounds.right+stroke+1),
						(int)(old.bounds.bottom+stroke+1));
				EditorTouchHandler.registerLinkTarget(old);
				deleted.addFirst(old);
			}
			
			AppSettings.currentNote.layer.update(AppSettings.currentNote);
			if(host.getEditor().selection!=null){
				host.getEditor().selection.reset();
				host.getEditor().selection.refresh();
			}
			host.getEditor().drawer.invalidateRect(invalidateAreaOrg);
		}catch(Exception e){}finally{
			host.setWrap(false);
		}
		
		return true;
	}

}
