/*
 * Handles a click on one action entry of a SearchPanel popup. It first lets the panel prepare and
 * closes it, then branches on the action code. Code 0 searches in the browser or the search
 * screen. Code 2 turns the range start..end of the text into a link. Code 4 runs the panel's
 * alternate action. Any other code runs the editor action, but only in a FiiNote.
 */
package com.selrara.fiinote.leftmenu;

import android.app.Activity;
import android.view.View;

import com.selrara.fiinote.android.FiiSpannableStringBuilder;
import com.selrara.fiinote.browser.BrowserActivity;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.change.ChangeTracker;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.search.SearchHelper;
import com.selrara.fiinote.text.LinkInfo;

final class MenuItemClickListener implements View.OnClickListener {
	final SearchPanel owner;
	final int action;
	final Activity activity;
	final CharSequence text;
	final int start;
	final int end;
	MenuItemClickListener(SearchPanel s,int a,Activity ac,CharSequence t,int st,int l){owner=s;action=a;activity=ac;text=t;start=st;end=l;}
	public final void onClick(final View v) {
		SearchPanel.prepareAction(owner);
		owner.dismiss();
		if (action == 0) { //Search
			String result=owner.buildResult();
			if(result!=null){
				if(activity instanceof BrowserActivity){
					((BrowserActivity)activity).openSearchKey(result);
				}else{
					SearchHelper.showSearch(activity,result,false);
				}
			}
		} else if (action == 2) { //Link
			String result=owner.buildResult();
			if(result!=null){
				// Marks the open note as changed before replacing the range, so the edit is
				// tracked; nothing happens when no note is open.
				if(activity instanceof FiiNote&&AppSettings.currentNote!=null){
					ChangeTracker.getInstance().markChanged(AppSettings.currentNote.id);
					((FiiNote)activity).editor.cursorHelper.replace(LinkInfo.create((FiiSpannableStringBuilder)text,result,1,6),start,end);
				}
			}
		} else if (action == 4) {
			SearchPanel.runAltAction(owner);
		} else{
			if(activity instanceof FiiNote){
				SearchPanel.runEditorAction(owner);
			}
		}
	}
}
