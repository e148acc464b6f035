/*
 * Moves a single text box between the current layer's frames and this action's moved field,
 * redrawing the whole editor after each change. Each call clears or fills moved, so the box
 * returns only when the two calls alternate.
 */
package com.selrara.fiinote.editor.action;

import android.content.Context;

import com.selrara.fiinote.widgets.Callback;
import com.selrara.fiinote.model.TextBoxState;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.wxapi.EditorHost;

/**
 * executeWith takes one text box out of frames, and execute pushes it back.
 */
public final class MoveAction extends EditAction{
	/**
	 * Holds the box taken out by executeWith until execute adds it back; it is null when nothing
	 * was taken.
	 */
	private TextBoxState moved;
	
	public MoveAction(int type) {
		super(18, type);
	}

	@Override
	protected final void execute(Context activity) {
		if(moved==null)
			return;
		
		EditorHost host=(EditorHost)activity;
		host.setWrap(true);
		
		try{
			if(type!=0 && type!=-1 && type!=6){
				host.handleKey(type, false);
			}
			
			// The second argument is true when frames is empty or its last box has null text.
			AppSettings.currentNote.layer.frames.add(moved, AppSettings.currentNote.layer.frames.count==0 || AppSettings.currentNote.layer.frames.boxes[AppSettings.currentNote.layer.frames.count-1].text==null);
			AppSettings.currentNote.layer.update(AppSettings.currentNote);
			host.getEditor().drawer.invalidateAll(true);
			
			moved=null;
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
		
			if(type!=0 && type!=-1 && type!=6){
				host.handleKey(type, false);
			}
			
			if(AppSettings.currentNote.layer.frames.count==0){
				moved=null;
				return true;
			}
			
			// If the last box has null text, the last box is taken; otherwise the one before it is
			// taken. With 3 boxes and text on the last, index 1 is removed. With one box holding
			// text, the index is -1, and the array access throws into the catch, leaving moved
			// unchanged.
			int which=AppSettings.currentNote.layer.frames.boxes[AppSettings.currentNote.layer.frames.count-1].text==null?AppSettings.currentNote.layer.frames.count-1:AppSettings.currentNote.layer.frames.count-2;
			moved=AppSettings.currentNote.layer.frames.boxes[which];
			
			AppSettings.currentNote.layer.frames.removeAt(which);
			
			AppSettings.currentNote.layer.update(AppSettings.currentNote);
			host.getEditor().drawer.invalidateAll(true);
		}catch(Exception e){}finally{
			host.setWrap(false);
		}
		
		return true;
	}

}
