/*
 * Exchanges the text, visibility and bounds of a text box with a copy taken at construction.
 * execute and executeWith run the same swap, so each call undoes the previous one. executeWith may
 * first switch to mode 4 and return false while the selection is pending.
 */
package com.selrara.fiinote.editor.action;

import android.content.Context;
import android.graphics.RectF;

import com.selrara.fiinote.widgets.Callback;
import com.selrara.fiinote.model.TextBoxState;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.wxapi.EditorHost;

public final class SwapAction extends EditAction{
	public TextBoxState target;
	public TextBoxState backup;
	
	public SwapAction(int type,TextBoxState target) {
		super(20,type);
		this.target=target;
		this.backup=target.copy();
	}
	
	private void swap(EditorHost host){
		if(type!=0 && type!=-1 && type!=6){
			host.handleKey(type, false);
		}
		
		// A null target leaves nothing to swap, so both fields are cleared and no redraw happens.
		if(target==null){
			target=null;
			backup=null;
			return;
		}
		
		//SWAP
		String buffer=backup.text;
		boolean visible=backup.visible;
		// Bounds are exchanged by reference, so each holder ends up with the other's RectF object;
		// other fields of the boxes stay as they are.
		RectF bounds=backup.bounds;
		
		backup.text=target.text;
		backup.visible=target.visible;
		backup.bounds=target.bounds;
		
		target.text=buffer;
		target.visible=visible;
		target.bounds=bounds;
		
		AppSettings.currentNote.layer.update(AppSettings.currentNote);
		host.getEditor().drawer.invalidateAll(true);
	}

	@Override
	protected final void execute(Context activity) {
		EditorHost host=(EditorHost)activity;
		host.setWrap(true);
		
		try{
			swap(host);
		}catch(Exception e){}finally{
			host.setWrap(false);
		}
	}

	@Override
	protected final boolean executeWith(Context activity, Callback callback) {
		EditorHost host=(EditorHost)activity;
		host.setWrap(true);
		
		try{
			if(host.getCurrentMode()!=4 && type==4){
				host.getEditor().selection.setActive(false);
				host.handleKey(type, false);
				if(host.getEditor().selection.isPending())
					return false;
			}
			
			swap(host);
		}catch(Exception e){}finally{
			host.setWrap(false);
		}
		
		return true;
	}

}
