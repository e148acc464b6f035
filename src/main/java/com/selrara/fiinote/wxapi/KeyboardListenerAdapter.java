package com.selrara.fiinote.wxapi;

import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.widgets.KeyboardCallback;

/**
 * Forwards keyboard callbacks to the FiiKeyboard and the current note item.
 */
final class KeyboardListenerAdapter implements KeyboardCallback {
	final FiiKeyboard keyboard;

	KeyboardListenerAdapter(FiiKeyboard keyboard) {
		this.keyboard=keyboard;
	}

	@Override
	public final void onHide() {
		if (keyboard.editor.tableEditor!=null)
			keyboard.editor.tableEditor.finish();
	}

	@Override
	public final boolean canHandle(boolean onRight) {
		NoteItem n=AppSettings.currentItem;
		// With no current item this reports false.
		return n!=null?n.canHandle(onRight):false;
	}

	@Override
	public final boolean canHandle(boolean onRight, boolean multipleWindows) {
		NoteItem n=AppSettings.currentItem;
		// Unlike the one-argument form, this reports true when there is no current item.
		return n!=null?n.checkAction(keyboard, onRight, multipleWindows, true):true;
	}

	@Override
	public final void onKeyboardToggle(boolean visible) {
		keyboard.ready=visible;
	}

	@Override
	public final boolean isAutoShow() {
		return keyboard.autoShow;
	}
}
