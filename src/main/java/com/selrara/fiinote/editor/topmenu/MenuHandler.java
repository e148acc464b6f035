/*
 * Dispatches messages posted for the menu scroll view: what 1 refreshes the undo/redo state and
 * what 2 recomputes the activity's ready flag from the shared settings state.
 */
package com.selrara.fiinote.editor.topmenu;

import android.os.Handler;
import android.os.Message;

import com.selrara.fiinote.storage.AppSettings;

final class MenuHandler extends Handler {
	
	final MenuScrollView scrollView;
	
	MenuHandler(MenuScrollView scrollView) {
		this.scrollView = scrollView;
	}
	
	@Override
    public final void handleMessage(Message msg) {
		// Messages that arrive once the activity has begun finishing are dropped.
		if (!scrollView.activity.isFinishing()) {
			if (msg.what == 1)
				scrollView.refreshUndoRedoState();
			else if (msg.what == 2)
				scrollView.activity.ready = AppSettings.sharedState != null && AppSettings.sharedState.isReady();
		}
	}
}
