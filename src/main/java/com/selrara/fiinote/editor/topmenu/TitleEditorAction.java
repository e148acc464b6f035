/*
 * Handles IME actions from the title field: the done action hides the keyboard, closes the bar and
 * saves the title, and is consumed; any other action returns false and gets default handling.
 */
package com.selrara.fiinote.editor.topmenu;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.selrara.fiinote.widgets.ViewUtils;

final class TitleEditorAction implements TextView.OnEditorActionListener {
	final TitleBar owner;

	TitleEditorAction(TitleBar titleBar) {
		this.owner = titleBar;
	}

	@Override
	public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean consumed;
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			consumed = true;
			ViewUtils.hideKeyboard(this.owner.titleEdit);
			this.owner.hide(true);
		} else {
			consumed = false;
		}
		return consumed;
	}
}
