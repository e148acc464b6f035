package com.selrara.fiinote.editor.core;

import android.os.Handler;
import android.os.Message;

import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.text.ObjectSpan;
import com.selrara.fiinote.wxapi.EditorHost;

final class ToolbarHandler extends Handler
{
	final EditorToolbar toolbar;
	
	ToolbarHandler(EditorToolbar toolbar) {
		super();
		this.toolbar = toolbar;
	}
	
	@Override
	public final void handleMessage(Message message)
    {
        if(!toolbar.visible || !(toolbar.host instanceof FiiNote) || toolbar.host.isFinishing())
            return;
        if(toolbar.selectedId == 4) // 标签用法
        {
        	ToolbarItem toolbaritem = toolbar.findItem(toolbar.selectedId);
        	float scrollx = (float)toolbar.editor.getScrollX() * toolbar.editor.zoom;
        	float scrolly = (float)toolbar.editor.getScrollY() * toolbar.editor.zoom;
        	toolbar.editor.popup.show(AppSettings.currentNote != null && AppSettings.currentNote.isDark());
        	// The text is built anew on each call, so the #now line shows the time of this long
        	// press.
        	toolbar.editor.popup.show(toolbar.editor, EditorToolbar.buildTimestampText(toolbar), toolbaritem.bounds.centerX(), toolbaritem.bounds.top, scrollx, scrolly - AppSettings.getLocationInWindow((EditorHost)toolbar.host)[1]);
        	return;
        }
        toolbar.actionDone = true;
        if(toolbar.selectedId == 5) { // 待办
            if(toolbar.host instanceof FiiNote)
                toolbar.host.getEditor().cursorHelper.insertText(SpanUtils.withSpan("\ufffc", new ObjectSpan(0, null)), false, true);
            return;
        }
        if(toolbar.selectedId >= 6 && toolbar.selectedId <= 8) // 颜色
        {
            int i = toolbar.selectedId + 100 - 6;
            // The palette and top menu change only when the colour differs. The popup is dismissed
            // and the toolbar redrawn either way.
            if(i != toolbar.host.getColorPalette().getCurrentColorIndex())
            {
                toolbar.host.getColorPalette().select(i);
                if(toolbar.host instanceof FiiNote)
                    ((FiiNote)toolbar.host).topMenuController.refresh(AppSettings.currentNote != null && AppSettings.currentNote.isDark());
            }
            toolbar.editor.popup.dismiss();
            toolbar.editor.refreshToolbar(true, AppSettings.currentNote != null && AppSettings.currentNote.isDark());
        }
    }
}
