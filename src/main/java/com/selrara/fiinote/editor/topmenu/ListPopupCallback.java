/*
 * Maps taps in the list toolbar's dropdown menu to editor actions. The indexes follow the order in
 * which ListToolbarTouchListener adds the entries, and any index above 2 deletes. Dismissal does
 * nothing, and every tap reports itself handled.
 */
package com.selrara.fiinote.editor.topmenu;

import com.selrara.fiinote.commonviews.DropdownListener;
import com.selrara.fiinote.storage.ThemeColors;

final class ListPopupCallback implements DropdownListener {
	final ListToolbar listToolbar;
	ListPopupCallback(ListToolbar listToolbar){
		this.listToolbar = listToolbar;
	}
	@Override
	public final void onDismiss(){
		
	}
	@Override
	public final boolean onItemClick(int index) {
		if(index==0){
			listToolbar.editor.pageScrollFrame.setColor(1, ThemeColors.textColor, 255);
		}
		else if(index==1){
			listToolbar.editor.editor.blockHandler.bringToTop();
		}
		else if(index==2){
			listToolbar.editor.editor.blockHandler.bringToBottom();
		}
		else{
			listToolbar.editor.editor.blockHandler.delete();
		}
		return true;
	}
}
