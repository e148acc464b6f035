/*
 * Click handler for the keyboard button. For a FiiNoteIME host it marks the keyboard as shown,
 * focuses the editor and asks the input method manager to show soft input. For a FiiKeyboard host
 * it opens the system input method picker. Other hosts do nothing.
 */
package com.selrara.fiinote.wxapi;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

final class KeyboardClickListener2 implements View.OnClickListener {
	final HandwritingCursorOverlay owner;

	KeyboardClickListener2(HandwritingCursorOverlay main) {
		owner = main;
	}

	@Override
	public final void onClick(View v) {
		if (owner.host instanceof FiiNoteIME) {
			((FiiNoteIME) owner.host).setKeyboardShown(true);
			owner.host.getEditor().requestFocus();
			((FiiNoteIME) owner.host).inputMethodManager.showSoftInput(owner.host.getEditor(), 0);
		} else if (owner.host instanceof FiiKeyboard) {
			InputMethodManager imm = (InputMethodManager) ((Context) owner.host).getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.showInputMethodPicker();
			}
		}
	}
}
